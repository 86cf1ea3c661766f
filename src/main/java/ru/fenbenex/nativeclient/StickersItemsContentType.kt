/*
 * Adapts a per-sticker content-type function to grid indexes by looking up items[index] first.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class StickersItemsContentType(
  private val contentType: (JSONObject) -> Any?,
  private val items: List<JSONObject>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
