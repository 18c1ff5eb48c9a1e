/*
 * Both directions take and return Any, so the compiler enforces no pairing of types and each
 * implementation decides what it accepts.
 */
package mapping

/** Maps a value to another type and back. */
interface BidirectionalMapper {
    fun convert(input: Any): Any

    fun convertBack(input: Any): Any
}
