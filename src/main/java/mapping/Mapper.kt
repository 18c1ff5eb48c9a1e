/*
 * The !! casts make map throw NullPointerException when apply returns null, and make apply throw
 * the same when given null.
 */
package mapping

/** Maps one value to another; a mapper overrides either form, and each form calls the other. */
interface Mapper {
    fun map(input: Any): Any = apply(input)!!

    fun apply(t: Any?): Any? = map(t!!)
}
