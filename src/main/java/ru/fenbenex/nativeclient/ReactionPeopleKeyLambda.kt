/*
 * Turns a key function over JSON items into one taking the item's list index.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class ReactionPeopleKeyLambda(
    private val key: ((JSONObject) -> Any),
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
