/*
 * Renders the saved wallpapers as a grid of cropped thumbnails with two per row. Tapping a tile
 * applies that wallpaper to the current theme, and a corner button removes it. The list comes from
 * WallpaperLibrary.entries and is recomputed whenever the model's wallpaper revision flow emits a
 * new value. Every library action is handed to the caller's perform as a suspend block instead of
 * running here. A separate white trash-icon lambda for deleting a saved background is also
 * defined.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The white tint keeps the icon visible over a photo background, and the description is what
 * accessibility services read.
 */
internal val deleteSavedWallpaperIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Rounded.Delete,
    contentDescription = "Удалить сохранённый фон",
    tint = Color.White,
  )
}

/**
 * dark selects which theme the tapped wallpaper is applied to, and perform receives each library
 * call as a suspend block that it is responsible for running.
 */
@Composable
fun SavedWallpapers(
    model: EliModel,
    dark: Boolean,
    perform: (suspend () -> Unit) -> Unit,
) {
    val revision by model.app.wallpaperRevision.collectAsState()
    // Entries are reread only when revision changes, so a library change that leaves revision
    // untouched keeps the old list on screen.
    val wallpapers = remember(revision) { WallpaperLibrary.entries(model) }
    // The /4 in the header is a fixed figure here and is not read from the library.
    Text("Сохранённые обои · ${wallpapers.size}/4", style = MaterialTheme.typography.titleMedium)
    Text("Выберите фон для текущей темы", color = eliMuted, style = MaterialTheme.typography.bodySmall)
    // chunked(2) lays out two tiles per row, so five wallpapers give rows of 2, 2 and 1.
    wallpapers.chunked(2).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { wallpaper ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(120.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable { perform { WallpaperLibrary.apply(model, wallpaper, if (dark) "oled" else "light") } },
                ) {
                    AsyncImage(
                        model = WallpaperLibrary.file(model, wallpaper),
                        contentDescription = "Выбрать фон",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The close button sits over the tile's top-right corner on a half-transparent
                    // black backdrop, so the white icon still shows on light images.
                    IconButton(
                        onClick = { perform { WallpaperLibrary.remove(model, wallpaper) } },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp)),
                    ) { Icon(Icons.Default.Close, contentDescription = "Удалить фон", tint = Color.White) }
                }
            }
            // Without this spacer, a lone tile in the last row would take the full width; the
            // spacer fills the other half so the tile matches the ones above.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
