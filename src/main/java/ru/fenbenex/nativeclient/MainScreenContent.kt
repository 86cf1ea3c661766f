/*
 * Renders the top-level screen from app, call and connection state: a session-loading screen while
 * restoring, the auth screen when nobody is signed in, otherwise the chat app. Overlays are
 * stacked on top in call order: video recorder, media viewer and voice controls, share dialog,
 * call UI, then error and info alerts. Each shows only while its state condition holds. User
 * actions go to the activity's launchers and permission checks, or to the model.
 */
package ru.fenbenex.nativeclient

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.FileProvider

/**
 * Reading these State values inside invoke makes Compose recompose when they change. callVisible
 * is the only one written here; it switches an active call between the full dialog and a compact
 * return button.
 */
internal class MainScreenContent(
    private val activity: MainActivity,
    private val state: State<AppState>,
    private val callState: State<CallState>,
    private val callVisible: MutableState<Boolean>,
    private val connected: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Restoring is checked before the signed-in user, so a restoring session never shows the
        // auth screen.
        if (state.value.restoring) SessionLoadingScreen(state.value, activity.model)
        else if (state.value.me == null) AuthScreen(state.value, activity.model)
        else ChatApp(
            state.value, activity.model, connected.value,
            { activity.files.launch(arrayOf("*/*")) },
            { activity.gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
            activity::openCamera, activity::openVideoComposer,
            activity.recording, activity::toggleRecording
        ) { video, user -> activity.ensureCallPermissions(video) { activity.model.app.calls.start(user, video) } }
        // Both the close and the finish callbacks clear videoComposer, which removes the recorder
        // from composition.
        if (state.value.me != null && activity.videoComposer) VideoMessageRecorder({ activity.videoComposer = false }) { file ->
            activity.videoComposer = false
            // The clip belongs to the account that started recording; drop it if another one is signed in now.
            if (state.value.me?.optString("id") != activity.videoOwner) { file.delete(); return@VideoMessageRecorder }
            // When a target chat is set and its key differs from the open chat's key, that chat is
            // opened before upload is called.
            activity.videoTarget?.takeIf { state.value.chat?.key != it.key }?.let(activity.model::open)
            activity.model.upload(FileProvider.getUriForFile(activity, activity.packageName + ".files", file))
        }
        if (state.value.me != null) { MediaFullscreenOverlay(activity.model); VoicePlaybackControls(activity.model.app) }
        // The dialog appears when there are shared URIs or non-blank text; dismissing clears both,
        // which hides it.
        if (state.value.me != null && (activity.sharedUris.isNotEmpty() || activity.sharedText.isNotBlank())) ShareTargetDialog(
            state.value, activity.sharedUris, activity.sharedText, { activity.sharedUris = emptyList(); activity.sharedText = "" }
        ) { chat ->
            activity.model.open(chat)
            // URIs take precedence: the text goes along with the upload. Text alone is sent as a
            // message and clears the composer.
            if (activity.sharedUris.isNotEmpty()) activity.model.upload(activity.sharedUris, activity.sharedText)
            else activity.model.send(body = activity.sharedText, clearComposer = true)
            activity.sharedUris = emptyList(); activity.sharedText = ""
        }
        // A call that is no longer active but still has a status shows it; dismissing or pressing
        // the button ends the call.
        if (!callState.value.active && callState.value.status.isNotBlank()) AlertDialog(onDismissRequest = activity.model.app.calls::end, confirmButton = { Button({ activity.model.app.calls.end() }) { Text("Завершить") } }, title = { Text("Звонок") }, text = { Text(callState.value.status) })
        if (callState.value.active && !callVisible.value) Box(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.TopCenter) {
            // The popup is non-focusable, so the screen underneath keeps receiving input while an
            // incoming call rings.
            if (callState.value.phase == "incoming") Popup(alignment = Alignment.TopCenter, properties = PopupProperties(focusable = false)) { IncomingCallBanner(callState, { startCallWithPermission(activity, callState) }, { activity.model.app.calls.end() }) }
            else FilledTonalButton({ callVisible.value = true }) { Text("Вернуться к звонку") }
        }
        if (callState.value.active && callVisible.value) CallDialog(callState.value, activity.model.app.calls, { startCallWithPermission(activity, callState) }, { activity.model.app.calls.end() }, { callVisible.value = false })
        // The error and info alerts are checked independently, so both can be shown at once.
        if (state.value.error.isNotBlank()) AlertDialog(onDismissRequest = activity.model::dismissError, confirmButton = { TextButton({ activity.model.dismissError() }) { Text("OK") } }, title = { Text("Ошибка") }, text = { Text(state.value.error) })
        if (state.value.info.isNotBlank()) AlertDialog(onDismissRequest = activity.model::dismissInfo, confirmButton = { TextButton({ activity.model.dismissInfo() }) { Text("Понятно") } }, text = { Text(state.value.info) })
    }

    companion object {
        /**
         * Accepting goes through the permission check with the call's video flag, and calls.accept
         * runs only from its callback.
         */
        private fun startCallWithPermission(activity: MainActivity, callState: State<CallState>) {
            activity.ensureCallPermissions(callState.value.video) { activity.model.app.calls.accept() }
        }
    }
}
