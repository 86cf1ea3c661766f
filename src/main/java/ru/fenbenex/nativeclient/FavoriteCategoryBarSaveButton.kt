/*
 * Renders the save action for the favourite-category editor. The button is enabled only while the
 * name is not blank. A click posts the category id, name and hue to the categories endpoint, then
 * clears the creating flag and the editing target.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun FavoriteCategoryBarSaveButton(
    model: EliModel,
    cat: JSONObject?,
    name: MutableState<String>,
    hue: MutableFloatState,
    creating: MutableState<Boolean>,
    editing: MutableState<JSONObject?>,
) {
    val enabled =
        !nameValue(name).isBlank()
    val onClick =
        remember(model, cat, name, hue) {
            {
                val payload =
                    json(
                        "id" to (cat?.optString("id") ?: ""),
                        "name" to nameValue(name),
                        "hue" to hueValue(hue),
                    )
                model.operation("/api/favorites/categories", payload)
                setCreating(creating, false)
                setEditing(editing, null)
            }
        }
    TextButton(
        onClick = onClick,
        enabled = enabled,
        content = ComposableSingletonsFavoriteCategoriesKt.lambda1001384001AppRelease,
    )
}
