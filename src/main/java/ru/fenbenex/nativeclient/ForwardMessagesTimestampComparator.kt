/*
 * Sorts JSON objects oldest timestamp first; objects without a timestamp become NaN and land at
 * the end.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class ForwardMessagesTimestampComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int {
        return compareValues(
            left.optDouble("timestamp"),
            right.optDouble("timestamp"),
        )
    }
}
