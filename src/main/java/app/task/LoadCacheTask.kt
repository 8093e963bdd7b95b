/*
 * Builds a reader for one named cache entry: the name becomes a key, the stored data comes from
 * the registry entry for the holder's current context, and both go to s_2.c.
 */
package app.task

import a4.Callback
import a5.t_2
import d5.s_2
import v.g_2
import y.c_2

class LoadCacheTask(
    private val name: String,
    private val contextHolder: ContextHolder,
    private val variant: Int,
) : suspend t_2.() -> Any? {

    override suspend fun invoke(scope: t_2): Any? {
        val key = c_2(name)
        val data = (ContextRegistry.of(contextHolder.context).f as g_2).c()
        // variant selects which reader is built over the stored data for the key
        return when (variant) {
            // Every variant except 1 builds a KeyValueFlow that differs only in its last argument
            // (0, 1, or 2 for any other value); only variant 1 builds a Callback, which also gets
            // the holder.
            0 -> s_2.c(KeyValueFlow(data, key, 0))
            1 -> s_2.c(Callback(data, key, contextHolder, 8))
            2 -> s_2.c(KeyValueFlow(data, key, 1))
            else -> s_2.c(KeyValueFlow(data, key, 2))
        }
    }

}
