/*
 * What a k_2 block gets: the items, and the list that it adds suspend handlers to. The third
 * argument is not read.
 */
package v

class f_2(
    val items: List<*>,
    val handlers: MutableList<suspend () -> Unit>,
    @Suppress("UNUSED_PARAMETER") extra: Any?,
)
