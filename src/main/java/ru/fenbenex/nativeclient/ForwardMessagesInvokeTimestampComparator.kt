/*
 * Orders JSON objects by ascending timestamp; a missing timestamp reads as NaN and sorts after all
 * numbers.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class ForwardMessagesInvokeTimestampComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int = compareValues(
        left.optDouble("timestamp"),
        right.optDouble("timestamp"),
    )
}
