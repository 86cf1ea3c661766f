/*
 * Shows a back arrow that calls model.back, but only while the app state has an open chat.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.runtime.Composable

@Composable
internal fun ChatAppBackIcon(state: AppState, model: EliModel) {
    if (state.chat != null) {
        EliIcon(Icons.Rounded.ArrowBack, "Назад", model::back)
    }
}
