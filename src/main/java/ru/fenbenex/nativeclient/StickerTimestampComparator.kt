/*
 * Orders sticker objects by ascending timestamp read with optDouble, earliest first.
 */
package ru.fenbenex.nativeclient

import kotlin.comparisons.compareValues

import org.json.JSONObject

private class StickerTimestampComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(
            left.optDouble("timestamp"),
            right.optDouble("timestamp")
        )
}
