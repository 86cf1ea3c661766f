/*
 * Ascending "timestamp" order; messages without a timestamp become NaN and sort after all others.
 */
package ru.fenbenex.nativeclient

import java.util.Comparator
import org.json.JSONObject

class EliModelForwardToManyComparator : Comparator<JSONObject> {
    override fun compare(
        first: JSONObject,
        second: JSONObject,
    ) = compareValues(
        first.optDouble("timestamp"),
        second.optDouble("timestamp"),
    )
}
