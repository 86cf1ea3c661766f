/*
 * Sets the expanded flag to false when fewer than two pins exist, and otherwise leaves it
 * unchanged.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun expandPinsIfFew(pinnedMessages: List<JSONObject>, pinsExpanded: MutableState<Boolean>) {
    if (pinnedMessages.size < 2) pinsExpanded.value = false
}
