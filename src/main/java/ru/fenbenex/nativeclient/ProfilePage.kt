/*
 * The profile tab: my contact QR code (ProfileQrCard), the profile photo (picked, framed in
 * AvatarCrop and saved by saveImage), name and about, and adding a contact from the link of
 * another user's contact QR code (profileQrToken, then model.acceptContactQr).
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Nothing is drawn until state.me is set, and the early return comes before any local state is
 * remembered.
 */
@Composable
internal fun ProfilePage(state: AppState, model: EliModel, padding: PaddingValues) {
    val me = state.me ?: return
    // Name and about are keyed on the profile id, so edits survive recomposition and later
    // refreshes of the same profile, but are reset to the stored values when a profile with
    // another id arrives.
    var name by remember(me.optString("id")) { mutableStateOf(me.optString("name")) }
    var about by remember(me.optString("id")) { mutableStateOf(me.optString("about")) }
    // Not keyed on the profile; it is cleared only after a contact has been added.
    var link by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Remembered per model so the same lambda is handed down on every recomposition; each call
    // launches the block in the composition's scope, which is cancelled when the page leaves
    // composition, and hands busy, error and notice to performAction.
    val perform: (suspend () -> Unit) -> Unit = remember(model) { { block -> scope.launch { performAction(block, model, busy, error, notice) } } }
    // Read here so the saved photo is tagged with the theme in use, "oled" when dark and "light"
    // otherwise.
    val dark by model.app.darkTheme.collectAsStateWithLifecycle()
    var pendingAvatar by remember { mutableStateOf<Uri?>(null) }
    // If the picker is cancelled it returns null, so pendingAvatar stays null and no crop opens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { pendingAvatar = it }
    // While a picked image is pending, the crop is shown over the page.
    pendingAvatar?.let { uri ->
        AvatarCrop(uri, true, { pendingAvatar = null }) { ready ->
            pendingAvatar = null
            // pendingAvatar is cleared before the save starts, so the crop closes at once and the
            // upload runs with the progress bar below.
            perform { saveImage("profile", model, ready, if (dark) "oled" else "light", notice) }
        }
    }
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileQrCard(model)
        SectionHeader(Icons.Rounded.Person, "Профиль")
        // Disabled while busy, so a new photo cannot be picked while an action is still running.
        TextButton({ picker.launch(arrayOf("image/*")) }, enabled = !busy.value) { Text("Сменить фото") }
        NativeField("Имя", name) { name = it }
        NativeField("О себе", about, singleLine = false) { about = it }
        // model.profile is called directly rather than through perform, so busy and error do not
        // follow this save; a blank name keeps the button disabled.
        Button({ model.profile(name.trim(), about.trim()) }, enabled = name.isNotBlank()) { Text("Сохранить профиль") }
        SectionHeader(Icons.Rounded.QrCode, "Добавить контакт по QR-коду")
        NativeField("Ссылка из QR-кода контакта", link) { link = it }
        Button({
            // profileQrToken gives null for a link that is not a contact QR link; that case only
            // sets error and starts no request.
            val token = profileQrToken(link.trim())
            // If acceptContactQr throws, the statements after it do not run, so the link stays in
            // the field for another try.
            if (token == null) error.value = "Это не QR-код контакта Eli"
            else perform { val added = model.acceptContactQr(token); link = ""; notice.value = "Контакт добавлен: $added" }
        }, enabled = link.isNotBlank() && !busy.value) { Text("Добавить контакт") }
        // Status of the last action, kept at the end of the page.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) ErrorText(error.value)
        if (notice.value.isNotBlank()) Text(notice.value, color = eliMuted)
    }
}
