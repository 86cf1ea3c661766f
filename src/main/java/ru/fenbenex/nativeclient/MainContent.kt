/*
 * The root of MainActivity's Compose tree: collects the model, call and connection state, provides
 * the contact name directory, shows MainActivityOnCreateContent (the current screen with its media,
 * share, call and message overlays) and places the group-call, update and migration overlays above
 * it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun MainContent(activity: MainActivity) {
    val model = activity.model
    val app = model.app
    val state = model.state.collectAsStateWithLifecycle()
    val call = app.calls.state.collectAsStateWithLifecycle()
    val connected = app.signal.connected.collectAsStateWithLifecycle()
    // Whether the call screen is open; the call effects open and close it, its minimise button hides it.
    val callVisible = remember { mutableStateOf(false) }
    MainActivityCallEffects(activity, state.value, call.value, callVisible)
    CompositionLocalProvider(
        LocalContactNames provides remember(state.value.me?.optString("id"), state.value.me?.optString("name"), state.value.chats) {
            contactNamesFor(
                state.value,
                app.contactNotificationNames.aliases(
                    state.value.me?.optString("id")?.ifBlank {
                        app.vault.get("logged_in_user").orEmpty()
                    } ?: app.vault.get("logged_in_user").orEmpty()
                ),
                app.vault.get("logged_in_user").orEmpty()
            )
        }
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            MainActivityOnCreateContent(activity, state, call, callVisible, connected)()
        }
        val groupCall by app.groupCalls.state.collectAsStateWithLifecycle()
        // Accepting a group call goes through ensureCallPermissions with the call's video flag.
        GroupCallOverlay(groupCall, app.groupCalls, model) { activity.ensureCallPermissions(groupCall.video) { app.groupCalls.accept() } }
        // The updates overlay is enabled only for a signed-in user with no active one-to-one call
        // and no restore in progress.
        UpdatesOverlay(app.updates, state.value.me != null && !call.value.active && !state.value.restoring)
        // Migration notices take two flags: whether a user is signed in, and whether restore and
        // the PIN gate are both off with no call active.
        MigrationNoticeOverlay(app, state.value.me != null, !(state.value.restoring || state.value.pin) && !call.value.active)
    }
}
