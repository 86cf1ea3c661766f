/*
 * Stacks the profile title panel, the about row, the protection status and a version line in call
 * order; it keeps no state of its own and only passes the caller's states down.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * The body of "Settings": the profile panel, the "about" entry, the
 * protection status and the version line.
 */
@Composable
internal fun SettingsDialogContent(
    model: EliModel,
    me: JSONObject,
    page: MutableState<String>,
    admin: MutableState<Boolean>,
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = eliPanel,
    ) {
        SettingsTitle(me, admin)
    }
    // Tapping this row only sets page to "about"; whatever reads page decides what is shown.
    SettingsRow(
        Icons.Rounded.Info,
        "О мессенджере",
        "Информация об Eli и обновления",
        { page.value = "about" },
    )
    ProtectionStatus(model)
    // The version is a literal string here.
    Text(text = "Eli · 1.0.33",
        modifier = Modifier.padding(8.dp),
        color = eliMuted)
}
