/*
 * Orders chats so that those whose favorite_owner equals the given owner come first; others keep
 * equal rank.
 */
package ru.fenbenex.nativeclient

import kotlin.comparisons.compareValues

internal class FavoriteOwnerComparator(
    private val owner: String
) : Comparator<Chat> {
    override fun compare(left: Chat, right: Chat): Int =
        compareValues(
            right.data.optString("favorite_owner") == owner,
            left.data.optString("favorite_owner") == owner
        )
}
