/*
 * Row-scoped button content for removing a question's photo; its text is identical to
 * removePhotoLabel's.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val removeQuestionPhotoLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Убрать фото",
  )
}
