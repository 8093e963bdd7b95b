/*
 * The key of one cache entry.
 */
package y

class CacheKey(val name: String)
