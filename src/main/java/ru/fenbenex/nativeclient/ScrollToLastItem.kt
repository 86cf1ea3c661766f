/*
 * Animates the list to its final item and does nothing when the list is empty.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLastItem(list: LazyListState) {
    // An empty list gives -1.
    val lastIndex = list.layoutInfo.totalItemsCount - 1
    if (lastIndex >= 0) list.animateScrollToItem(lastIndex)
}
