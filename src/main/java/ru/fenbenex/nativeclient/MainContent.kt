/*
 * The root of MainActivity's Compose tree: collects the model, call and connection state, provides
 * the contact name directory, shows the current screen and places the call, update and migration
 * overlays above it.
 */
package ru.fenbenex.nativeclient

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun MainContent(activity: MainActivity) {
    val model = activity.model
    val app = model.app
    val state by model.state.collectAsStateWithLifecycle()
    val callState by app.calls.state.collectAsStateWithLifecycle()
    val connected by app.signal.connected.collectAsStateWithLifecycle()
    // Whether the call screen is open; the call effects open and close it, its minimise button hides it.
    val callVisible = remember { mutableStateOf(false) }
    MainActivityCallEffects(activity, state, callState, callVisible)
    CompositionLocalProvider(
        LocalContactNames provides remember(state.me?.optString("id"), state.me?.optString("name"), state.chats) {
            contactNamesFor(
                state,
                app.contactNotificationNames.aliases(
                    state.me?.optString("id")?.ifBlank {
                        app.vault.get("logged_in_user").orEmpty()
                    } ?: app.vault.get("logged_in_user").orEmpty()
                ),
                app.vault.get("logged_in_user").orEmpty()
            )
        }
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Restoring takes precedence over the sign-in check, so a saved session is not shown
            // the login screen while it loads.
            if (state.restoring) SessionLoadingScreen(state, model)
            else if (state.me == null) AuthScreen(state, model)
            else ChatApp(state, model, connected, { activity.files.launch(arrayOf("*/*")) }, { activity.gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }, activity::takePhoto, activity::voice, activity::voice, activity.recording, activity::recordVideoNote) { unlocked, target -> activity.ensureCallPermissions(unlocked) { if (target.has("_group_contacts")) app.groupCalls.startContacts(target.objects("_group_contacts").map { it.optString("id") }, unlocked) else if (target.optBoolean("_group")) app.groupCalls.start(target, unlocked) else app.calls.start(target, unlocked) } }
            // The media and share overlays of MainActivityOnCreateContent (another version of this
            // root): the video-note recorder, whose clip is uploaded only while the account that
            // opened it is signed in, the full-screen video, the voice bar and the share target dialog.
            if (state.me != null && activity.videoComposer) VideoMessageRecorder(onDone = { activity.videoComposer = false }) { file ->
                activity.videoComposer = false
                if (state.me?.optString("id") == activity.videoOwner) {
                    activity.videoTarget?.takeIf { state.chat?.key != it.key }?.let { model.open(it) }
                    model.upload(FileProvider.getUriForFile(activity, "${activity.packageName}.files", file))
                } else file.delete()
            }
            if (state.me != null) {
                MediaFullscreenOverlay(model)
                VoicePlaybackControls(app)
            }
            if (state.me != null && (activity.sharedUris.isNotEmpty() || activity.sharedText.isNotBlank())) ShareTargetDialog(state, model, activity.sharedUris, activity.sharedText, { activity.sharedUris = emptyList(); activity.sharedText = "" }) { chat -> model.open(chat); if (activity.sharedUris.isNotEmpty()) model.upload(activity.sharedUris, activity.sharedText) else model.send(textOverride = activity.sharedText); activity.sharedUris = emptyList(); activity.sharedText = "" }
        }
        val groupCall by app.groupCalls.state.collectAsStateWithLifecycle()
        // Accepting a group call goes through ensureCallPermissions with the call's video flag.
        GroupCallOverlay(groupCall, app.groupCalls, model) { activity.ensureCallPermissions(groupCall.video) { app.groupCalls.accept() } }
        // A status left after a call ended is shown until it is cleared.
        if (!callState.active && callState.status.isNotBlank()) AlertDialog(onDismissRequest = { app.calls.clearStatus() }, confirmButton = { TextButton(onClick = { app.calls.clearStatus() }) { Text("Закрыть") } }, title = { Text("Звонок") }, text = { Text(callState.status) })
        // When a call is active but its screen is hidden, an incoming call appears as a
        // non-focusable popup, so the screen below still takes input. Other phases show a button
        // that reopens the screen.
        if (callState.active && !callVisible.value) Box(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.TopCenter) { if (callState.phase == "incoming") Popup(alignment = Alignment.TopCenter, properties = PopupProperties(focusable = false)) { IncomingOverlay(callState, { activity.ensureCallPermissions(callState.video) { app.calls.accept() } }, { app.calls.end() }) } else FilledTonalButton(onClick = { callVisible.value = true }) { Text("Вернуться к звонку") } }
        // The last lambda only hides the screen. The call stays active.
        if (callState.active && callVisible.value) CallDialog(callState, app.calls, model, { activity.ensureCallPermissions(callState.video) { app.calls.accept() } }, { app.calls.end() }) { callVisible.value = false }
        // Clearing the error empties the text, which removes the dialog.
        if (state.error.isNotBlank()) AlertDialog(onDismissRequest = { model.clearError() }, confirmButton = { TextButton(onClick = { model.clearError() }) { Text("Закрыть") } }, title = { Text("Ошибка") }, text = { Text(state.error) })
        if (state.info.isNotBlank()) AlertDialog(onDismissRequest = { model.clearInfo() }, confirmButton = { TextButton(onClick = { model.clearInfo() }) { Text("Закрыть") } }, text = { Text(state.info) })
        // The updates overlay is enabled only for a signed-in user with no active one-to-one call
        // and no restore in progress.
        UpdatesOverlay(app.updates, state.me != null && !callState.active && !state.restoring)
        // Migration notices take two flags: whether a user is signed in, and whether restore and
        // the PIN gate are both off with no call active.
        MigrationNoticeOverlay(app, state.me != null, !(state.restoring || state.pin) && !callState.active)
    }
}
