/*
 * Converts a per-sticker span function into the index-based form, passing the span scope through
 * unchanged.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import org.json.JSONObject

internal class StickersItemsSpan(
  private val span: (LazyGridItemSpanScope, JSONObject) -> GridItemSpan,
  private val items: List<JSONObject>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The index must lie within items, because nothing here checks its bounds.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
