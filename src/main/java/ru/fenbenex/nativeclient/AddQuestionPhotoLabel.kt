/*
 * Row-scoped button content that pairs an add-photo icon with the text label for attaching a photo
 * to a question.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val addQuestionPhotoLabel: @Composable RowScope.() -> Unit = {
  Icon(
    imageVector = Icons.Rounded.AddPhotoAlternate,
    contentDescription = null,
  )
  Text(
    text = "Фото к вопросу",
  )
}
