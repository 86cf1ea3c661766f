/*
 * Row-scoped button content holding only the text label for removing a photo.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val removePhotoLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Убрать фото",
  )
}
