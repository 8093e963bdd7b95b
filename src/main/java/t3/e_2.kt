/*
 * Message formatting for the index checks.
 */
package t3

object e_2 {

    /** Returns the template with each %s replaced by the next argument. */
    fun k(template: String, vararg args: Any?): String = template.format(*args)

}
