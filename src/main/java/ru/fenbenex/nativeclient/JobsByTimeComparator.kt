/*
 * Orders job objects by their "at" time, earliest first; a missing time reads as NaN, which Double
 * comparison sorts last.
 */
package ru.fenbenex.nativeclient

import kotlin.comparisons.compareValues

import org.json.JSONObject

private class JobsByTimeComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(left.optDouble("at"), right.optDouble("at"))
}
