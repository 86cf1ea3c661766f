/*
 * Orders animated emoji objects by ascending timestamp read with optDouble, earliest first.
 */
package ru.fenbenex.nativeclient

import kotlin.comparisons.compareValues

import org.json.JSONObject

private class AnimatedEmojiTimestampComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(
            left.optDouble("timestamp"),
            right.optDouble("timestamp")
        )
}
