/*
 * One entry for each context, made on first use; store holds that context's cache store.
 */
package app.task

import android.content.Context
import java.util.WeakHashMap
import v.CacheStore

class ContextRegistry private constructor(val store: CacheStore) {

    companion object {

        private val entries = WeakHashMap<Context, ContextRegistry>()

        fun of(context: Context): ContextRegistry = synchronized(entries) {
            entries.getOrPut(context) { ContextRegistry(CacheStore(context)) }
        }

    }

}
