/*
 * Positions count from zero, so readInt(0, fields) returns the first entry of intFields; negative
 * positions throw too.
 */
package reader

import model.SpeedTestSettings

object SpeedTestSettingsReader {

    /** The integer field at [position] of the additional fields; a position past the end throws. */
    fun readInt(position: Int, fields: SpeedTestSettings.AdditionalFields): Int = fields.intFields[position]
}
