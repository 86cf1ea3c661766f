package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The white tint assumes a dark or image background behind the icon; the description is read by
 * accessibility services.
 */
internal val lambda_180007643: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Rounded.Delete,
    contentDescription = "Удалить сохранённый фон",
    tint = Color.White,
  )
}
