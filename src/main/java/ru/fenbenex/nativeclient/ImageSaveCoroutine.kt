/*
 * Saves a picked image either as the profile avatar or as a themed wallpaper, then refreshes the
 * model and posts a notice.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun saveImage(
    target: String,
    model: EliModel,
    uri: Uri,
    theme: String,
    notice: MutableState<String>,
) {
    if (target == "profile") model.mediaUpload(uri, "/profile/avatar")
    else WallpaperLibrary.apply(model, WallpaperLibrary.add(model, uri), theme)
    model.refresh()
    // Any target other than profile was saved as wallpaper above, yet only exactly wallpaper
    // enables it here.
    if (target == "wallpaper") {
        model.api.vault.put("wallpaper_enabled", "true")
        model.app.wallpaperRevision.value += 1
    }
    notice.value = "Изображение сохранено"
}
