/*
 * Renders a check-icon button that approves a pending QR sign-in by handing the approval coroutine
 * to the caller's perform runner.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun QrApproveButton(
    perform: (suspend () -> Unit) -> Unit,
    model: EliModel,
    qrToken: MutableState<String>,
    qrInfo: MutableState<JSONObject?>,
    notice: MutableState<String>,
) {
    // The lambda is rebuilt only when perform or model change, so it keeps the state objects
    // captured at that time.
    val approve: () -> Unit = remember(perform, model) {
        {
            // The token is read before the state is cleared, so the request still sends the
            // scanned value.
            val token = qrToken.value
            qrInfo.value = null
            qrToken.value = ""
            perform { approveQrToken(model, token, notice) }
        }
    }
    TextButton(onClick = approve) { Icon(Icons.Outlined.Done, "Подтвердить вход") }
}
