/*
 * Adapts a content-type function over JSON items into one taking the item's index, which must be
 * in range.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class ReactionPeopleContentTypeLambda(
    private val contentType: ((JSONObject) -> Any?),
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
