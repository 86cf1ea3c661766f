/*
 * Turns a per-sticker key function into an index-based one over items.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class StickersItemsKey(
  private val key: (JSONObject) -> Any,
  private val items: List<JSONObject>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
