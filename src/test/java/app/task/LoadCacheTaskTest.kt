/*
 * Stores one entry of each kind in the "cache" preferences, plus a file in the cache directory. It
 * then checks what LoadCacheTask returns for each variant, and for entries that are missing or of
 * the wrong kind.
 */
package app.task

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoadCacheTaskTest {

    @Test
    fun eachVariantReadsItsEntry() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so every entry is stored before the first load.
        context.getSharedPreferences("cache", Context.MODE_PRIVATE).edit()
            .putString("text", "hello").putString("file", "blob.bin").putInt("count", 7).putBoolean("flag", true)
            .commit()
        File(context.cacheDir, "blob.bin").writeBytes(byteArrayOf(0xFB.toByte(), 0xFF.toByte(), 0xBF.toByte()))
        val holder = ContextHolder(context)
        suspend fun load(name: String, variant: Int) = LoadCacheTask(name, holder, variant).invoke(this)

        assertEquals("hello", load("text", 0))
        // The '-', '_' and trailing newline come from the Base64 flags that variant 1 uses, not
        // from the bytes alone.
        assertEquals("-_-_\n", load("file", 1))
        assertEquals(7, load("count", 2))
        assertEquals(true, load("flag", 3))
        assertNull(load("none", 0))
        assertNull(load("none", 1))
        // The text entry is a String, so reading it as an Int gives null rather than failing.
        assertNull(load("text", 2))
    }

}
