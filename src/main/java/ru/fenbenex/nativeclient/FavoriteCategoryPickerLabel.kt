/*
 * Shows a favorites category's name as row text; optString gives an empty string if the name key
 * is absent.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

@Composable
fun RowScope.FavoriteCategoryPickerLabel(cat: JSONObject) {
    val name = cat.optString("name")
    Text(name)
}
