/*
 * Reads a cache entry that names a file in the holder's cache directory: for each map that data
 * emits, the file's bytes as Base64 text with the given flags, or null where no entry is stored.
 */
package a4

import android.util.Base64
import app.task.ContextHolder
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import y.CacheKey

class Callback(
    data: Flow<Map<String, *>>,
    key: CacheKey,
    holder: ContextHolder,
    flags: Int,
) : Flow<String?> by data.map({ entries ->
    (entries[key.name] as? String)?.let { fileName ->
        Base64.encodeToString(File(holder.context.cacheDir, fileName).readBytes(), flags)
    }
})
