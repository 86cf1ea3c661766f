/*
 * Renders the chat screen's top app bar as a composable function object, with the title and
 * navigation handed to ChatAppTitle and ChatAppNavigation. The actions depend on state.chat: an
 * open chat gets call buttons and an overflow menu, otherwise only an add-contact button is shown.
 * All mutable states come from the caller and are shared with the menu content.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * connected and archived are plain values fixed at construction, so the bar reflects whatever they
 * held when this instance was built.
 */
internal class ChatAppTopBarContent(
    private val state: AppState,
    private val contactState: MutableState<Chat?>,
    private val model: EliModel,
    private val contactNames: ContactNameDirectory,
    private val onCall: (Boolean, JSONObject) -> Unit,
    private val connected: Boolean,
    private val chatMenuState: MutableState<Boolean>,
    private val workspaceScope: CoroutineScope,
    private val archived: Set<String>,
    private val workspaceErrorState: MutableState<String?>,
    private val historyState: MutableState<String?>,
    private val groupToolsState: MutableState<Boolean>,
    private val findState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TopAppBar(
            title = { ChatAppTitle(state, contactState, model, contactNames) },
            navigationIcon = { ChatAppNavigation(state, model) },
            actions = {
                val chat = state.chat
                if (chat != null) {
                    // Service peers get neither call button but still get the overflow menu.
                    if (!isEliServicePeer(chat.data)) {
                        // Call actions are shown only for chats without a favorite owner.
                        if (chat.data.optString("favorite_owner").isBlank()) {
                            // JSONObject(chat.data.toString()) parses a fresh copy, so adding
                            // _group, id and name never alters chat.data; the audio button passes
                            // false.
                            EliIcon(Icons.Rounded.Call, "Аудиозвонок", { onCall(false, JSONObject(chat.data.toString()).put("_group", chat.group).put("id", chat.id).put("name", chat.name)) }, connected)
                            // Same payload as the audio button, but with true for video.
                            EliIcon(Icons.Rounded.Videocam, "Видеозвонок", { onCall(true, JSONObject(chat.data.toString()).put("_group", chat.group).put("id", chat.id).put("name", chat.name)) }, connected)
                        }
                    }
                    // The Box gives the DropdownMenu an anchor, so the menu opens at the overflow
                    // icon.
                    Box {
                        EliIcon(Icons.Rounded.MoreVert, "Меню чата", { chatMenuState.value = true })
                        // Visibility lives in chatMenuState: the icon sets it to true and
                        // dismissal sets it to false.
                        DropdownMenu(chatMenuState.value, { chatMenuState.value = false }) {
                            // chat is the non-null local read above, so the menu acts on the chat
                            // that was current at this composition.
                            ChatMenuContent(
                                workspaceScope = workspaceScope,
                                model = model,
                                chat = chat,
                                archived = archived,
                                state = state,
                                chatMenuState = chatMenuState,
                                workspaceErrorState = workspaceErrorState,
                                contactState = contactState,
                                historyState = historyState,
                                groupToolsState = groupToolsState,
                            )
                        }
                    }
                } else {
                    // Shown only when no chat is open; tapping it sets findState to true.
                    EliIcon(Icons.Rounded.PersonAdd, "Добавить контакт", { findState.value = true })
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = EliBackground)
        )
    }
}
