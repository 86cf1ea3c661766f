/*
 * Holds one call's state and turns every field into a JSON object through the `json` helper, which
 * takes name-value pairs. Answered and ended times stay 0 until they are set.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

data class CallRecord(
    val id: String,
    val peer: String,
    val name: String,
    val video: Boolean,
    val outgoing: Boolean,
    val started: Long,
    val answered: Long = 0,
    val ended: Long = 0,
    val outcome: String = "ringing",
) {
    /**
     * An outgoing call never counts as missed, whatever its outcome.
     */
    val missed: Boolean get() = !outgoing && outcome == "missed"

    fun json(): JSONObject = json(
        "id" to id,
        "peer" to peer,
        "name" to name,
        "video" to video,
        "outgoing" to outgoing,
        "started" to started,
        "answered" to answered,
        "ended" to ended,
        "outcome" to outcome,
    )
}
