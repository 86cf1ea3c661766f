/*
 * Applies the wrapped comparator first; only on a tie does it order by last_activity, most recent
 * first, since right is compared before left.
 */
package ru.fenbenex.nativeclient

import kotlin.comparisons.compareValues

internal class LastActivityComparator(
    private val thisComparator: Comparator<Chat>
) : Comparator<Chat> {
    override fun compare(left: Chat, right: Chat): Int {
        val primary = thisComparator.compare(left, right)
        if (primary != 0) return primary
        return compareValues(
            right.data.optDouble("last_activity"),
            left.data.optDouble("last_activity")
        )
    }
}
