/*
 * Deletes the active theme's wallpaper, reloads the model and bumps a revision counter that other
 * code can observe.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import org.json.JSONObject

/** Clears the stored image of the currently active theme slot. */
internal suspend fun deleteWallpaper(
    model: EliModel,
    dark: State<Boolean>,
    notice: MutableState<String>,
) {
    // The theme goes in a header, not the body: dark true sends oled, false sends light.
    model.api.request(
        "/profile/wallpaper",
        JSONObject(),
        "DELETE",
        mapOf("X-Wallpaper-Theme" to if (dark.value) "oled" else "light")
    )
    model.refresh()
    // If request throws, the refresh, this bump and the notice are all skipped.
    model.app.wallpaperRevision.value++
    notice.value = "Фон удалён"
}
