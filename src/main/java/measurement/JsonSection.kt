/*
 * One default Gson, created once and shared, both writes every section in toJsonString and reads
 * it back in fromJson.
 */
package measurement

import com.google.gson.Gson

private val gson = Gson()

/** A report section that travels as JSON text: its property names are the keys, null values are left out. */
interface JsonSection {
    fun toJsonString(): String = gson.toJson(this)
}

internal fun <T> fromJson(text: String, type: Class<T>): T? = gson.fromJson(text, type)
