/*
 * Adds the group call's secondary actions to an enclosing FlowRow: an invite button, a toggle
 * between card and large-button layouts, and a camera switch shown only for video calls. The
 * invite and layout flags are caller-owned MutableState, so these buttons only flip them and leave
 * the reaction to whoever reads them.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class GroupCallFlowActions(
    private val showInvite: MutableState<Boolean>,
    private val call: GroupCallState,
    private val engine: GroupCallEngine,
    private val largeControls: MutableState<Boolean>
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Inviting needs a non-blank call id and fewer than six members; at members.size == 6 the
        // button disables and its label changes to say the call already has six participants.
        TextButton(
            onClick = { showInvite.value = true },
            enabled = call.id.isNotBlank() && call.members.size < 6
        ) {
            Icon(Icons.Rounded.PersonAdd, null)
            Spacer(Modifier.width(6.dp))
            Text(if (call.members.size >= 6) "В звонке 6 участников" else "Участники")
        }
        TextButton(onClick = { largeControls.value = !largeControls.value }) {
            Text(if (largeControls.value) "Карточки" else "Крупные кнопки")
        }
        if (call.video) {
            IconButton(onClick = engine::switchCamera) { SwitchCameraIcon() }
        }
    }
}
