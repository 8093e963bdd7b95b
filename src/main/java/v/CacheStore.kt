/*
 * The cache store of one context: its SharedPreferences named "cache".
 */
package v

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CacheStore(context: Context) {

    private val preferences = context.getSharedPreferences("cache", Context.MODE_PRIVATE)

    /** Emits the stored entries when collected. */
    fun data(): Flow<Map<String, *>> = flow { emit(preferences.all) }

}
