/*
 * The scope a LoadCacheTask runs in.
 */
package a5

typealias t_2 = kotlinx.coroutines.CoroutineScope
