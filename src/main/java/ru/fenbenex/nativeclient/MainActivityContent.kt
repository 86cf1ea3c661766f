/*
 * Builds the main window's Compose tree from the view model's state and the call state, both
 * collected with lifecycle awareness. Everything below receives a contact name directory. Overlays
 * for group calls, updates and migration notices are placed next, and a set of keyed
 * LaunchedEffects hand the current call and user state to activity methods whenever their keys
 * change. Six stream effects each pair a take function with an apply step and a process step.
 * Below them a Box picks exactly one screen (restore progress, sign-in, PIN gate or the app
 * shell), and the shell receives the app's operations as callbacks.
 */
package ru.fenbenex.nativeclient

import android.app.KeyguardManager
import android.os.Build.VERSION
import android.os.PowerManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Main window content: provides the contact name directory and hosts the call overlays,
 *  the call effects and the screens. */
@Composable
internal fun MainActivityContent(activity: MainActivity) {
    // Collected with the lifecycle-aware collector, so updates are only gathered while the
    // activity is at least started; each change recomposes this function and may restart the keyed
    // effects below.
    val state by activity.model.state.collectAsStateWithLifecycle()
    val app = activity.model.app
    val callState by app.calls.state.collectAsStateWithLifecycle()
    CompositionLocalProvider(
        localContactNames provides remember(state.me?.optString("id"), state.me?.optString("name"), state.chats) {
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
        val connected by app.signal.connected.collectAsStateWithLifecycle()
        val groupCall by app.groupCalls.state.collectAsStateWithLifecycle()
        val groupCalls = app.groupCalls
        val model = activity.model
        // Accepting a group call goes through ensureCallPermissions with the current call's video
        // flag, and accept runs only as the callback handed to it.
        val acceptCurrentGroupCall = {
            activity.ensureCallPermissions(groupCall.video) { activity.model.app.groupCalls.accept() }
        }
        GroupCallOverlay(
            groupCall,
            groupCalls,
            model,
            acceptCurrentGroupCall
        )
        // Restarts whenever the signed-in id changes, including to or from null at sign-in and
        // sign-out; the state passed in is the one captured when the effect launched.
        LaunchedEffect(state.me?.optString("id")) {
            activity.meIdEffect(state)
        }
        // The updates overlay is enabled only for a signed-in user with no active one-to-one call
        // and no restore in progress.
        UpdatesOverlay(
            app.updates,
            state.me != null && !callState.active && !state.restoring
        )
        // Migration notices take two flags: whether a user is signed in, and whether restore and
        // the PIN gate are both off with no call active.
        MigrationNoticeOverlay(
            app,
            state.me != null,
            !(state.restoring || state.pin) && !callState.active
        )
        // Keyed on call activity and user id, so it reruns on each start or end of a call and on
        // each user switch.
        LaunchedEffect(callState.active, state.me?.optString("id")) {
            activity.callStateEffect(state, callState)
        }
        // Outside an incoming call, or while the screen is locked or off, the call UI may show at once.
        var incomingReady by remember(callState.id, callState.phase == "incoming") {
            mutableStateOf(
                callState.phase != "incoming" ||
                    activity.getSystemService(KeyguardManager::class.java).isKeyguardLocked ||
                    !activity.getSystemService(PowerManager::class.java).isInteractive
            )
        }
        // incomingReady is read at launch but is not a key, so a later change to it does not rerun
        // this effect; only a new explicitCall or call id does.
        LaunchedEffect(activity.explicitCall, callState.id) {
            activity.explicitCallEffect(callState, incomingReady)
        }
        // Reruns on any change of the pending answer, call id, call phase or the user object
        // itself, not just its id.
        LaunchedEffect(activity.pendingAnswer, callState.id, callState.phase, state.me) {
            activity.pendingAnswerEffect(callState, state)
        }
        // Keyed only on pendingIncoming, so call state changes alone do not restart it.
        LaunchedEffect(activity.pendingIncoming) {
            activity.pendingIncomingEffect()
        }
        // Reruns for each new call id and each change in whether the call is active.
        LaunchedEffect(callState.id, callState.active) {
            activity.callActiveEffect(callState)
        }
        // Unlike the explicit-call effect, this one has incomingReady as a key. The ring effect
        // therefore restarts when readiness flips, as well as on changes to activity, phase or
        // pending incoming.
        LaunchedEffect(callState.active, callState.phase, incomingReady, activity.pendingIncoming) {
            activity.incomingRingEffect(callState, incomingReady)
        }
        // Surface fills the window; inside, the Column holds the stream effects and then the Box,
        // which takes all remaining height through weight 1f.
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The message, inbound and media-incoming streams share one apply step and one
                // process step. The process reference is remembered per signed-in id, so it keeps
                // its identity across recompositions and is replaced on a user switch.
                SerialStreamEffect(
                    consume = app.messageSeq::take,
                    apply = app::applyMessageSideEffects,
                    process = remember(state.me?.optString("id")) { model::receiveSequenced }
                )
                SerialStreamEffect(
                    consume = app.inboundSeq::take,
                    apply = app::applyMessageSideEffects,
                    process = remember(state.me?.optString("id")) { model::receiveSequenced }
                )
                SerialStreamEffect(
                    consume = app.media.incoming::take,
                    apply = app::applyMessageSideEffects,
                    process = remember(state.me?.optString("id")) { model::receiveSequenced }
                )
                // For attachments, apply calls refreshAvatarIfOwnedByUs and then
                // applyMultiDeviceSideEffects, and process hands the attachment to the model
                // before refreshing the in-app preview for its conversation. These lambdas are not
                // remembered, so each recomposition passes new instances.
                SerialStreamEffect(
                    consume = app.media.attachments::take,
                    apply = { attachment ->
                        model.refreshAvatarIfOwnedByUs(attachment)
                        app.applyMultiDeviceSideEffects(attachment)
                    },
                    process = { attachment ->
                        model.receiveAttachment(attachment)
                        app.refreshInAppPreviewIfGroupKey(attachment.conversation)
                    }
                )
                // Each incoming call item is wrapped in AppEvent.Call before reaching onCall.
                SerialStreamEffect(
                    consume = app.calls.`in`::take,
                    apply = app::applyCallSideEffects,
                    process = { call -> app.onCall(AppEvent.Call(call)) }
                )
                // Multi-device events are processed by the activity rather than the model.
                SerialStreamEffect(
                    consume = app.multiDevice.of::take,
                    apply = app::applyMultiDeviceSideEffects,
                    process = activity::onMultiDeviceEvent
                )
                Box(Modifier.weight(1f, fill = true)) {
                    // Order decides the screen. Restoring wins even when a user is set, then a
                    // missing user shows sign-in, then a set PIN flag shows the PIN gate, and only
                    // a signed-in, non-restoring state with the PIN flag clear reaches the shell.
                    if (state.restoring) {
                        AuthRestoreProgress()
                    } else if (state.me == null) {
                        // connecting is true only while the call state id equals gate; online
                        // mirrors the signal connection flag.
                        AuthScreen(
                            state = state,
                            online = connected,
                            connecting = callState.id == "gate",
                            login = app::login,
                            verifyEmail = app::verifyEmail,
                            backToLogin = app::backToLogin,
                            register = app::register,
                            recover = app::recover,
                            completeRecoveryReset = app::completeRecoveryReset,
                            cancelRecoveryReset = app::cancelRecoveryReset,
                            adaptive = currentWindowAdaptiveInfoV2(supportLargeAndXLargeWidth = false)
                        )
                    } else if (state.pin) {
                        // While the PIN flag is set the shell is not composed, and this gate gets
                        // only confirm and reset.
                        PinGate(
                            confirm = app::confirmPin,
                            reset = app::resetAuthChoices
                        )
                    } else {
                        // Lambdas that pass state.me capture the user of this composition, and
                        // recomposition supplies fresh ones. canRequestNotifications is true below
                        // API 33 and otherwise only when POST_NOTIFICATIONS is granted, since
                        // checkSelfPermission returns 0 for granted. checkUpdate always passes
                        // false as its first argument.
                        AppShellWithBadge(
                            state = state,
                            login = app::login,
                            disconnect = app::disconnect,
                            goLogin = app::goLogin,
                            startChat = app::startChat,
                            createGroup = app::createGroup,
                            createChannel = app::createChannel,
                            createCall = app::createCall,
                            startNoteToSelf = app::noteToSelf,
                            openConversation = app::openConversation,
                            markRead = app::markRead,
                            sendTextMessage = { app.sendTextMessage(state.me, it) },
                            sendVoiceMessage = { chatId, b, length ->
                                app.sendVoiceMessage(state.me, chatId, b, length)
                            },
                            groupInfo = app::groupInfo,
                            groupSetTitle = { chatId, title -> app.groupSetTitle(state.me, chatId, title) },
                            groupSetDescription = { chatId, text -> app.groupSetDescription(state.me, chatId, text) },
                            groupCreateInvite = app::groupCreateInvite,
                            groupRevokeInvite = app::groupRevokeInvite,
                            groupSetAbout = app::groupSetAbout,
                            groupBlockUser = app::groupBlockUser,
                            groupBlocklist = app::groupBlocklist,
                            groupUnblockUser = app::groupUnblockUser,
                            groupSetRoles = app::groupSetRoles,
                            groupPinMessage = app::groupPinMessage,
                            groupUnpinMessage = app::groupUnpinMessage,
                            groupSetSlowMode = app::groupSetSlowMode,
                            groupSetReactionsLocked = app::groupSetReactionsLocked,
                            groupSetAllowedReactions = app::groupSetAllowedReactions,
                            groupVote = app::groupVote,
                            searchContacts = app::searchContacts,
                            sendText = app::sendText,
                            react = app::react,
                            deleteMessage = app::deleteMessage,
                            copyMessage = { chat, message -> app.copyMessage(state.me, chat, message) },
                            blockContact = app::blockContact,
                            unblockContact = app::unblockContact,
                            resolveQr = app::resolveQr,
                            joinGroup = app::joinGroup,
                            onRead = app::sendRead,
                            onTyping = app::sendTyping,
                            startCall = app::startCall,
                            startGroupCall = app::startGroupCall,
                            settings = app::settingsState,
                            running = app.desktopRunning,
                            setMinimizeToTray = app::setMinimizeToTray,
                            setRunAtStartup = app::setRunAtStartup,
                            setTorOnly = app::setTorOnly,
                            setBootstrapPeers = app::setBootstrapPeers,
                            setLogCrashReports = app::setLogCrashReports,
                            clearCrashReports = app::clearCrashReports,
                            migrationBackup = { include, payload ->
                                if (payload == null) {
                                    // A null payload calls the single-argument overload of
                                    // encryptedMigrationBackup.
                                    app.encryptedMigrationBackup(include)
                                } else {
                                    // A supplied payload is forwarded together with the include
                                    // choice.
                                    app.encryptedMigrationBackup(include, payload)
                                }
                            },
                            migrationRestore = app::restoreDeviceMigrationV2,
                            setRecoveryLocked = app::setRecoveryLocked,
                            updateStatus = app::updateStatus,
                            checkUpdate = { stable -> app.checkUpdate(false, stable) },
                            setMatrixEncryption = app::setMatrixEncryption,
                            linkDevice = app::linkDevice,
                            removeDevice = app::removeDevice,
                            sessionCodes = app::sessionCodes,
                            removeMatrixSession = app::removeMatrixSession,
                            resetCryptoStore = app::resetCryptoStore,
                            verifyRecovery = app::verifyRecovery,
                            insecureRotate = app::insecureRotate,
                            enableBackup = { app.enableBackup(state.me) },
                            disableBackup = app::disableBackup,
                            sendFile = app::sendFile,
                            sendAlbum = app::sendAlbum,
                            requestThumb = app::requestThumb,
                            openMedia = app::openMedia,
                            saveMedia = app::saveMedia,
                            ensureFullMedia = app::ensureFullMedia,
                            loadHistory = app::loadHistory,
                            deleteForAll = app::deleteForAll,
                            searchMessages = app::searchMessages,
                            listPins = app::listPins,
                            setPin = app::setPin,
                            listScheduled = app::listScheduled,
                            scheduleText = app::scheduleText,
                            cancelScheduled = app::cancelScheduled,
                            enableDisappearing = app::enableDisappearing,
                            edit = app::edit,
                            forward = app::forward,
                            saved = app::saved,
                            saveMessage = app::saveMessage,
                            mute = app::mute,
                            archive = app::archive,
                            synced = app::synced,
                            acceptChatOnDevice = app::acceptChatOnDevice,
                            syncFolders = app::syncFolders,
                            syncPrivacy = app::syncPrivacy,
                            conversationKey = app::conversationKey,
                            setNickname = app::setLocalNicknameAndNotifications,
                            openOutboxChat = app::openOutboxChat,
                            openOutboxReadyEvents = app::openOutboxReadyEvents,
                            acceptOutboxReadyEvent = app::acceptOutboxReadyEvent,
                            canRequestNotifications = {
                                VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                                    activity.applicationContext,
                                    "android.permission.POST_NOTIFICATIONS"
                                ) == 0
                            },
                            requestNotifications = activity::postNotificationPermission,
                            createBackup = { app.createBackupBytes(state.me) },
                            inspectRecovery = activity::inspectRecoveryFile,
                            requestRecoveryFile = activity::openRecovery,
                            requestRecoveryData = activity::launchRecoveryImport,
                            adaptive = currentWindowAdaptiveInfoV2(supportLargeAndXLargeWidth = false)
                        )
                    }
                }
            }
        }
    }
}
