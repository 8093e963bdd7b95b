/*
 * Reads a flow's first value.
 */
package d5

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

object s_2 {

    suspend fun <T> c(flow: Flow<T>): T = flow.first()

}
