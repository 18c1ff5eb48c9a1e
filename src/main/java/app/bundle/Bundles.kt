/*
 * Saves an enum as the string from name, so reading it back needs valueOf on the same enum type.
 */
package app.bundle

import android.os.Bundle

/** Stores an enum constant by its name. */
fun putEnum(bundle: Bundle, key: String, value: Enum<*>) {
    bundle.putString(key, value.name)
}
