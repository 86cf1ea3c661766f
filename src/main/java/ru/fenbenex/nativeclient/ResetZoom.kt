/*
 * Clears the shared zoom flag, marking the gallery as not zoomed.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

private suspend fun resetZoom(zoomed: MutableState<Boolean>) { zoomed.value = false }
