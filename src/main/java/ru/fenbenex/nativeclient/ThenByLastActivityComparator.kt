/*
 * Wraps another chat comparator and breaks its ties by last_activity descending, so the most
 * recently active chat comes first.
 */
package ru.fenbenex.nativeclient

internal class ThenByLastActivityComparator(
    private val previous: Comparator<Chat>,
) : Comparator<Chat> {
    override fun compare(left: Chat, right: Chat): Int = previous.compare(left, right).takeIf { it != 0 }
        ?: compareValues(
            right.data.optDouble("last_activity"),
            left.data.optDouble("last_activity"),
        )
}
