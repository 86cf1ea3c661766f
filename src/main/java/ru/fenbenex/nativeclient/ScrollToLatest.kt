/*
 * Animates the list to its last item and does nothing when the list has none.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLatest(list: LazyListState) {
  val total = list.layoutInfo.totalItemsCount
  if (total > 0) list.animateScrollToItem(total - 1)
}
