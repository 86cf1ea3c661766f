/*
 * Orders JSON messages by "timestamp", ascending; Double.compareTo puts missing timestamps, read
 * as NaN, last.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

class EliModelForwardMessagesComparator :
    java.util.Comparator<JSONObject> {
    override fun compare(
        first: JSONObject,
        second: JSONObject,
    ) = compareValues(
        first.optDouble("timestamp"),
        second.optDouble("timestamp"),
    )
}
