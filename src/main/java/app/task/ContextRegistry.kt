/*
 * One entry for each context, made on first use; f holds that context's v.g_2 cache store.
 */
package app.task

import android.content.Context
import java.util.WeakHashMap
import v.g_2

class ContextRegistry private constructor(val f: Any) {

    companion object {

        private val entries = WeakHashMap<Context, ContextRegistry>()

        fun of(context: Context): ContextRegistry = synchronized(entries) {
            entries.getOrPut(context) { ContextRegistry(g_2(context)) }
        }

    }

}
