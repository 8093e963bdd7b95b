/*
 * Builds a reader for one named cache entry: the name becomes a key, the stored data comes from
 * the registry entry for the holder's current context, and the first value of the reader built
 * over both is returned.
 */
package app.task

import a4.Callback
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import y.CacheKey

class LoadCacheTask(
    private val name: String,
    private val contextHolder: ContextHolder,
    private val variant: Int,
) : suspend CoroutineScope.() -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val key = CacheKey(name)
        val data = ContextRegistry.of(contextHolder.context).store.data()
        // variant selects which reader is built over the stored data for the key
        return when (variant) {
            // Every variant except 1 builds a KeyValueFlow that differs only in its last argument
            // (0, 1, or 2 for any other value); only variant 1 builds a Callback, which also gets
            // the holder.
            0 -> KeyValueFlow(data, key, 0).first()
            1 -> Callback(data, key, contextHolder, Base64.URL_SAFE).first()
            2 -> KeyValueFlow(data, key, 1).first()
            else -> KeyValueFlow(data, key, 2).first()
        }
    }

}
