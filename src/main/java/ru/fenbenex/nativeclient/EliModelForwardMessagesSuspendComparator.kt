/*
 * Sorts messages by ascending "timestamp"; optDouble yields NaN when absent, and Double.compareTo
 * ranks NaN after every number.
 */
package ru.fenbenex.nativeclient

import java.util.Comparator
import org.json.JSONObject

class EliModelForwardMessagesSuspendComparator :
    Comparator<JSONObject> {
    override fun compare(
        first: JSONObject,
        second: JSONObject,
    ) = compareValues(
        first.optDouble("timestamp"),
        second.optDouble("timestamp"),
    )
}
