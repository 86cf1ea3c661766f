/*
 * Orders message objects by ascending timestamp; sendBlock uses it to re-sort the message list
 * after merging a sent message.
 */
package ru.fenbenex.nativeclient

import kotlin.comparisons.compareValues

import org.json.JSONObject

internal class SendTimestampComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(
            left.optDouble("timestamp"),
            right.optDouble("timestamp")
        )
}
