/*
 * The key of one cache entry.
 */
package y

class c_2(val name: String)
