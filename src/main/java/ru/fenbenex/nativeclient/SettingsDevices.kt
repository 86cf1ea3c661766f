/*
 * The security page of the settings: the signed-in devices (DeviceItem, end one or all others),
 * the passkeys (PasskeyItem, remove one) and the approval of a QR sign-in on another device: the
 * link from its QR code is checked with approvalToken, then QrApproveButton confirms it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Its own busy, error and notice states stand apart from the settings tab's, so messages from this
 * page show only here.
 */
@Composable
internal fun SecurityPage(model: EliModel, onDismiss: () -> Unit) {
    // Stays null until the first load finishes.
    val devices = remember { mutableStateOf<JSONObject?>(null) }
    // Starts as an empty object, so "no passkeys" shows until the request returns.
    val passkeys = remember { mutableStateOf(JSONObject()) }
    val qrLink = remember { mutableStateOf("") }
    // qrToken keeps the checked token for QrApproveButton; a non-null qrInfo means a checked link
    // awaits confirmation and shows the confirm row.
    val qrToken = remember { mutableStateOf("") }
    val qrInfo = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Each call launches the block in the composition's scope, cancelled when the page closes.
    val perform: (suspend () -> Unit) -> Unit = remember(model) { { block -> scope.launch { performAction(block, model, busy, error, notice) } } }
    // Runs once each time the page enters composition; devices load first and passkeys second in
    // one block, so a throw from loadDevices leaves the passkeys unrequested.
    LaunchedEffect(Unit) { performAction({ loadDevices(model, devices); passkeys.value = model.api.request("/auth/passkeys") }, model, busy, error, notice) }
    FullPage("Устройства и вход", onDismiss) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionHeader(Icons.Rounded.Devices, "Устройства")
            val list = objects(devices.value, "devices")
            // Each row gets perform and the devices state, so an ended session can reload the
            // list.
            list.forEach { DeviceItem(it, perform, model, devices) }
            // Offered only if at least one listed device is not flagged current; with only this
            // device, or none, the button is hidden.
            if (list.any { !it.optBoolean("current") }) {
                ConfirmButton("Завершить другие сеансы", "Завершить сеансы на всех других устройствах?") { perform { revokeOtherDevices(model, devices, notice) } }
            }
            SectionHeader(Icons.Rounded.Key, "Ключи доступа")
            val keys = objects(passkeys.value, "passkeys")
            // Each row gets the passkeys state so a removal can update the list.
            keys.forEach { PasskeyItem(it, perform, model, passkeys) }
            if (keys.isEmpty()) Text("Ключей доступа нет", Modifier.padding(horizontal = 16.dp), color = eliMuted)
            SectionHeader(Icons.Rounded.QrCode, "Вход по QR-коду")
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any edit drops qrInfo, hiding the confirm row until the new text is checked
                // again.
                NativeField("Ссылка из QR-кода входа", qrLink.value) { qrLink.value = it; qrInfo.value = null }
                // The link is checked first; the sign-in is approved only by the confirm button.
                TextButton({
                    // approvalToken throws on a link it rejects; on success the link field is
                    // cleared, which disables this button again, and any old error is removed.
                    runCatching { approvalToken(qrLink.value) }
                        .onSuccess { qrToken.value = it; qrInfo.value = json("token" to it); qrLink.value = ""; error.value = "" }
                        .onFailure { error.value = it.message.orEmpty() }
                }, enabled = qrLink.value.isNotBlank()) { Text("Проверить ссылку") }
                // The confirm row appears only for a checked link; QrApproveButton receives the
                // token and qrInfo states.
                if (qrInfo.value != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Подтвердить вход на другом устройстве?", Modifier.weight(1f))
                    QrApproveButton(perform, model, qrToken, qrInfo, notice)
                }
            }
            // Progress, failure and notice of every action on this page appear at its end.
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Column(Modifier.padding(horizontal = 12.dp)) { ErrorText(error.value) }
            if (notice.value.isNotBlank()) Text(notice.value, Modifier.padding(horizontal = 12.dp), color = eliMuted)
        }
    }
}
