/*
 * Builds the chat screen's top bar and answers taps by writing into the MutableState holders it
 * was given or by calling the model. When state.chat is set, it shows call buttons for ordinary
 * chats and an overflow menu of chat actions. With no chat open, it shows buttons that start a new
 * group or open contact search instead. The class keeps no state of its own: the caller owns every
 * MutableState and reads them to show dialogs, history views or contact details.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ChatAppTopBar(
    private val state: AppState,
    private val contact: androidx.compose.runtime.MutableState<Chat?>,
    private val model: EliModel,
    private val onCall: (Boolean, JSONObject?) -> Unit,
    private val connected: Boolean,
    private val chatMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val history: androidx.compose.runtime.MutableState<String>,
    private val groupTools: androidx.compose.runtime.MutableState<Boolean>,
    private val find: androidx.compose.runtime.MutableState<Boolean>,
    private val newGroup: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * Declared as an operator so an instance is called like a composable function, and it
     * recomposes when the state values it reads change.
     */
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { ChatAppContact(state, contact, model) },
            navigationIcon = { ChatAppBackIcon(state, model) },
            actions = {
                state.chat?.let { chat ->
                    if (!isEliServicePeer(chat.data) && chat.data.optString("favorite_owner").isBlank()) {
                        // The Boolean passed to onCall selects video: false here for audio, true
                        // on the next line. A copy of chat.data carries _group, id and name, so a
                        // group chat starts a group call.
                        EliIcon(Icons.Rounded.Call, "Аудиозвонок", { onCall(false, JSONObject(chat.data.toString()).put("_group", chat.group).put("id", chat.id).put("name", chat.name)) }, connected)
                        EliIcon(Icons.Rounded.Videocam, "Видеозвонок", { onCall(true, JSONObject(chat.data.toString()).put("_group", chat.group).put("id", chat.id).put("name", chat.name)) }, connected)
                    }
                    // The Box anchors the DropdownMenu to the MoreVert icon so the menu opens
                    // beside it.
                    Box {
                        EliIcon(Icons.Rounded.MoreVert, "Меню чата", { chatMenu.value = true })
                        // Visibility follows chatMenu alone; a tap outside the menu sets it back
                        // to false.
                        DropdownMenu(expanded = chatMenu.value, onDismissRequest = { chatMenu.value = false }) {
                            // Showing contact details works by putting the open chat into the
                            // shared contact state.
                            DropdownMenuItem(text = { Text("Информация контакта") }, onClick = {
                                contact.value = chat
                                chatMenu.value = false
                            })
                            // history takes a mode string: "search" here and "all" on the next
                            // item.
                            DropdownMenuItem(text = { Text("Искать в чате") }, onClick = {
                                history.value = "search"
                                chatMenu.value = false
                            })
                            DropdownMenuItem(text = { Text("Медиа, ссылки и файлы") }, onClick = {
                                history.value = "all"
                                chatMenu.value = false
                            })
                            // The label depends on chat.muted, but both labels call muteChat, so
                            // the model decides the new state from the chat.
                            DropdownMenuItem(text = { Text(if (chat.muted) "Включить уведомления" else "Без звука") }, onClick = {
                                model.muteChat(chat)
                                chatMenu.value = false
                            })
                            ChatAppClearChat(model, chat, chatMenu)
                            // Group management appears only for group chats whose data has no
                            // favorite_owner.
                            if (chat.group && chat.data.optString("favorite_owner").isBlank()) DropdownMenuItem(text = { Text("Управление группой") }, onClick = {
                                groupTools.value = true
                                chatMenu.value = false
                            })
                            // Deletion is offered for any one-to-one chat, but for a group only to
                            // its creator. If state.me is null, the comparison fails and the item
                            // is hidden.
                            if (!chat.group || chat.data.optString("creator_id") == state.me?.optString("id")) {
                                // The item's own click and its text both run the action.
                                DropdownMenuItem(text = {
                                    Text(if (chat.group) "Удалить группу" else "Удалить чат", Modifier.clickable {
                                        // Each action in the menu sets chatMenu to false
                                        // afterwards so the menu closes.
                                        model.deleteChat(chat)
                                        chatMenu.value = false
                                    })
                                }, onClick = {
                                    model.deleteChat(chat)
                                    chatMenu.value = false
                                })
                            }
                        }
                    }
                } ?: run {
                    // This branch runs only when no chat is open.
                    EliIcon(Icons.Rounded.GroupAdd, "Новая группа", { newGroup.value = true })
                    // Setting find to true lets the caller show contact search.
                    EliIcon(Icons.Rounded.PersonAdd, "Добавить контакт", { find.value = true })
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = eliBackground,
            ),
        )
    }
}
