/*
 * The caller's block for MediaUtils.invokeAllSuspend: it adds handlers to scope.handlers, usually
 * one for each of scope.items.
 */
package v

fun interface k_2 {
    fun a(scope: f_2)
}
