package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The banner only shows the call and forwards taps; accepting or rejecting the call is left to the
 * callbacks.
 */
@Composable
internal fun IncomingOverlay(call: CallState, onAccept: () -> Unit, onReject: () -> Unit) {
    // The outline and the surface use the same 24 dp rounded shape so the outline follows the
    // surface's corners.
    Surface(
        modifier = Modifier.fillMaxWidth().neonOutline(RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        color = eliPanel,
        tonalElevation = 8.dp,
        shadowElevation = 8.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // No content description is given because the label below already says whether the
                // call is video or voice.
                Icon(if (call.video) Icons.Rounded.Videocam else Icons.Rounded.Call, null, tint = eliBlue)
                // Weight 1f gives this column the width left after the icon, so a long caller name
                // is cut with an ellipsis instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(call.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(if (call.video) "Входящий видеозвонок" else "Входящий звонок", style = MaterialTheme.typography.bodySmall, color = eliMuted)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both buttons take weight 1f, so they split the row into equal halves, with
                // reject on the left and accept on the right.
                Button(onClick = onReject, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC83D54))) {
                    Icon(Icons.Rounded.Close, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Отклонить")
                }
                Button(onClick = onAccept, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF168457))) {
                    Icon(Icons.Rounded.Call, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Принять")
                }
            }
        }
    }
}

// State setters used by the callbacks of AuthScreen and ChatApp.
private fun authScreenSet2(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet8(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet11(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet14(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet17(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet20(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet23(state: MutableState<String>, value: String) { state.value = value }

internal fun chatAppSet38(state: MutableState<String>, value: String) { state.value = value }

internal fun chatAppSet41(state: MutableState<String>, value: String) { state.value = value }

internal fun chatAppSet44(state: MutableState<Chat?>, value: Chat?) { state.value = value }

/**
 * Writing a MutableState value makes composables that read it recompose.
 */
internal fun chatAppSet53(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

private fun chatAppSet56(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

internal fun chatAppSet62(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

internal fun chatAppSet68(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

internal fun chatAppSet71(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
