package reader

import model.PlayerResponse

object PlayerConfigReader {

    /** The integer field at [position] of the additional fields; a position past the end throws. */
    fun readInt(position: Int, fields: PlayerResponse.AdditionalFields): Int = fields.intFields[position]
}
