/*
 * Chooses what the signed-in or signed-out user sees and draws the call, sharing, media and
 * message overlays alongside it. The class holds Compose states for the app, the call, the call
 * dialog's visibility and the connection, and reads them inside invoke so any change recomposes
 * the content. User actions go back through the activity: its file and gallery launchers, its
 * camera, voice recording and video notes, its pending shared content, and the model's chat and
 * call controllers.
 */
package ru.fenbenex.nativeclient

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.FileProvider

// Root content of MainActivity: the current screen plus the overlays and dialogs drawn above it.
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val state: State<AppState>,
    private val call: State<CallState>,
    private val callVisible: MutableState<Boolean>,
    private val connected: State<Boolean>
) {
    /**
     * Shows the loading screen while a session is restoring, the auth screen when no user is
     * signed in, and the chat app otherwise. remember(activity) keeps the recording and composer
     * lambdas stable across recompositions. Starting a call first asks for permissions using the
     * unlocked flag. A target with "_group_contacts" starts a group call from those entries' ids,
     * a target with "_group" set starts a group call, and any other target starts a one-to-one
     * call.
     */
    @Composable
    operator fun invoke() { if (state.value.restoring) SessionLoadingScreen(state.value, activity.model) else if (state.value.me == null) AuthScreen(state.value, activity.model) else ChatApp(state.value, activity.model, connected.value, { activity.files.launch(arrayOf("*/*")) }, { activity.gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }, { activity.takePhoto() }, remember(activity) {{ activity.voice() }}, remember(activity) {{ activity.voice() }}, activity.recording, remember(activity) {{ activity.recordVideoNote() }}) { unlocked, target -> activity.ensureCallPermissions(unlocked) { if (target.has("_group_contacts")) activity.model.app.groupCalls.startContacts(target.objects("_group_contacts").map { it.optString("id") }, unlocked) else if (target.optBoolean("_group")) activity.model.app.groupCalls.start(target, unlocked) else activity.model.app.calls.start(target, unlocked) } }
        // Both the finish callback and the result handler clear the flag, so the recorder closes
        // either way.
        if (state.value.me != null && activity.videoComposer) ru.fenbenex.nativeclient.VideoMessageRecorder(onDone = { activity.videoComposer = false }) { file ->
            activity.videoComposer = false
            // Only upload if the recording still belongs to the signed-in account.
            if (state.value.me?.optString("id") == activity.videoOwner) {
                // When a target chat was stored and differs by key from the open chat, it is
                // opened before the upload call.
                activity.videoTarget?.takeIf { state.value.chat?.key != it.key }?.let { activity.model.open(it) }
                // The authority is the package name plus ".files", and it must match a
                // FileProvider the app declares, or getUriForFile throws.
                activity.model.upload(FileProvider.getUriForFile(activity, "${activity.packageName}.files", file))
            } else file.delete()
        }
        // These media overlays exist only for a signed-in user.
        if (state.value.me != null) {
            MediaFullscreenOverlay(activity.model)
            VoicePlaybackControls(activity.model.app)
        }
        // The dialog stays up while shared URIs or non-blank shared text are pending. Picking a
        // chat opens it and then uploads the URIs with the text, or sends the text alone as it
        // is. Both paths clear the pending content, which hides the dialog.
        if (state.value.me != null && (activity.sharedUris.isNotEmpty() || activity.sharedText.isNotBlank())) ShareTargetDialog(state.value, activity.model, activity.sharedUris, activity.sharedText, { activity.sharedUris = emptyList(); activity.sharedText = "" }) { chat -> activity.model.open(chat); if (activity.sharedUris.isNotEmpty()) activity.model.upload(activity.sharedUris, activity.sharedText) else activity.model.send(textOverride = activity.sharedText); activity.sharedUris = emptyList(); activity.sharedText = "" }
        // A status left after a call ended is shown until it is cleared.
        if (!call.value.active && call.value.status.isNotBlank()) AlertDialog(onDismissRequest = { activity.model.app.calls.clearStatus() }, confirmButton = { TextButton(onClick = { activity.model.app.calls.clearStatus() }) { Text("Закрыть") } }, title = { Text("Звонок") }, text = { Text(call.value.status) })
        // When a call is active but its dialog is hidden, an incoming call appears as a
        // non-focusable popup, so the screen below still takes input. Other phases show a button
        // that reopens the dialog.
        if (call.value.active && !callVisible.value) Box(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.TopCenter) { if (call.value.phase == "incoming") Popup(alignment = Alignment.TopCenter, properties = PopupProperties(focusable = false)) { IncomingOverlay(call.value, { activity.ensureCallPermissions(call.value.video) { activity.model.app.calls.accept() } }, { activity.model.app.calls.end() }) } else FilledTonalButton(onClick = { callVisible.value = true }) { Text("Вернуться к звонку") } }
        // The last lambda only hides the dialog. The call stays active.
        if (call.value.active && callVisible.value) CallDialog(call.value, activity.model.app.calls, activity.model, { activity.ensureCallPermissions(call.value.video) { activity.model.app.calls.accept() } }, { activity.model.app.calls.end() }) { callVisible.value = false }
        // Clearing the error empties the text, which removes the dialog.
        if (state.value.error.isNotBlank()) AlertDialog(onDismissRequest = { activity.model.clearError() }, confirmButton = { TextButton(onClick = { activity.model.clearError() }) { Text("Закрыть") } }, title = { Text("Ошибка") }, text = { Text(state.value.error) })
        if (state.value.info.isNotBlank()) AlertDialog(onDismissRequest = { activity.model.clearInfo() }, confirmButton = { TextButton(onClick = { activity.model.clearInfo() }) { Text("Закрыть") } }, text = { Text(state.value.info) })
    }

}
