/*
 * For each map that data emits, the value stored under key.name read as kind 0 a String, 1 an
 * Int, 2 a Boolean; null where there is none or it has another type.
 */
package app.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import y.CacheKey

class KeyValueFlow(
    data: Flow<Map<String, *>>,
    key: CacheKey,
    kind: Int,
) : Flow<Any?> by data.map({ entries ->
    val value = entries[key.name]
    when (kind) {
        0 -> value as? String
        1 -> value as? Int
        else -> value as? Boolean
    }
})
