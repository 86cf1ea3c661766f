/*
 * Labels the composer's preview toggle: "Скрыть предпросмотр" while preview is on, "Предпросмотр"
 * otherwise.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RichPollComposerTextButtonLabel(preview: MutableState<Boolean>) { Text(if (preview.value) "Скрыть предпросмотр" else "Предпросмотр") }
