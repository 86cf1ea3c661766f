/*
 * Provides the scaffold body for choosing a chat to share a contact card into. Each chat row gets
 * an action that sends the card to that chat through the model and then sets sharingContact back
 * to null.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ChatListContent(
    private val state: AppState,
    private val model: EliModel,
    private val card: JSONObject,
    private val sharingContact: MutableState<JSONObject?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier =
                Modifier
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .fillMaxSize(),
        ) {
            // Rows are keyed by chat key, so each row keeps its remembered action when the list
            // changes order.
            items(state.chats, key = { it.key }) { chat ->
                val action =
                    remember(model, card, chat) {
                        {
                            model.shareContact(card, chat)
                            // Reset only after the shareContact call has returned.
                            sharingContact.value = null
                        }
                    }
                ChatRow(chat, model, action)
            }
        }
    }
}
