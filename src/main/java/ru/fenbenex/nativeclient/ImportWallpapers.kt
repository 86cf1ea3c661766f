/*
 * Runs one wallpaper import per theme, in turn, inside the calling coroutine.
 */
package ru.fenbenex.nativeclient

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Imports the current light and OLED wallpapers of the profile; a failed theme is skipped. */
internal suspend fun importWallpapers(model: EliModel, me: JSONObject) {
    // Cancellation is rethrown so the coroutine still stops; any other exception skips only that
    // theme. A missing wallpapers object or key passes an empty string.
    listOf("light", "oled").forEach { theme ->
        try { WallpaperLibrary.importCurrent(model, theme, me.optJSONObject("wallpapers")?.optString(theme) ?: "") } catch (error: CancellationException) { throw error } catch (_: Exception) {}
    }
}
