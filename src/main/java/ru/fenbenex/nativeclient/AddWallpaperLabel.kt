/*
 * Picks the add-button text from the current wallpaper count.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The label of the add-wallpaper button; at four wallpapers it asks to delete one first. */
@Composable
internal fun RowScope.AddWallpaperLabel(model: EliModel) {
    // entries is counted each time this recomposes: with 4 or 5 entries the delete-first text
    // shows, with 3 the add text.
    Text(
        if (WallpaperLibrary.entries(model).size >= 4) {
            "Удалите фон, чтобы добавить новый"
        } else {
            "Добавить фон"
        }
    )
}
