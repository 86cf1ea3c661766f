/*
 * Shows the context menu for one chat message as a modal bottom sheet, together with the dialogs
 * it can open. MessageContextMenu reads the current user from model.state to decide which entries
 * appear. Each entry either calls a model method (react, edit, messageAction, operation) and
 * closes the sheet through onDismiss, or sets a local flag that opens a follow-up dialog. Those
 * dialogs are composed next to the sheet, not inside it, and each calls onDismiss itself once its
 * action is done. MenuAction draws every entry row in the same style.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageContextMenu(
    message: JSONObject,
    model: EliModel,
    onDismiss: () -> Unit,
    onForward: () -> Unit,
    onSelect: () -> Unit = {},
    onReply: () -> Unit = {}
) {
    // Collected with lifecycle awareness, so the menu recomposes if the signed-in user (state.me)
    // changes while it is open.
    val state by model.state.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    val mine = message.optString("sender_id") == state.me?.optString("id")
    // The dialog flags are held at function level, outside the sheet content, so the dialogs
    // composed after the ModalBottomSheet can read them.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showReactions by remember { mutableStateOf(false) }
    var showFavoriteCategoryPicker by remember { mutableStateOf(false) }
    var showReminder by remember { mutableStateOf(false) }
    // Fourteen emoji. The first seven form a fixed row, and the other seven a horizontally
    // scrolling row below it (take(7) and drop(7)).
    val quickReactions = listOf("😂", "👌", "❤️", "👍", "👎", "🔥", "🥰", "😡", "😮", "😢", "💩", "🎉", "👏", "⚡")
    // skipPartiallyExpanded opens the sheet fully at once instead of stopping at a half-height
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val pageColor = eliPanel

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = pageColor
    ) {
        val saved = "Избранное"

        // Every entry that finishes its work closes the whole menu through this helper, which only
        // forwards to the caller's onDismiss.
        fun closeMenu() {
            onDismiss()
        }

        // True when the current user may delete the message: their own message, or any message
        // for an admin (canDeleteMessage, as the server and the batch delete decide). It gates the
        // header, "move", "mark" and "delete" entries below.
        val moderator = canDeleteMessage(state.me, message)
        val showContextDetails = showReactions && false
        // The list scrolls, so the lower entries stay reachable when the sheet is taller than the
        // screen.
        Column(Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(horizontal = 10.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (!showContextDetails) Text(message.optString("text"), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth().background(pageColor, RoundedCornerShape(14.dp)).padding(horizontal = 11.dp, vertical = 9.dp))
            if (!showContextDetails) { Column(
                Modifier.background(pageColor, RoundedCornerShape(14.dp)).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping an emoji sends the reaction for this message id and closes the menu
                    // in the same click.
                    quickReactions.take(7).forEach { emoji ->
                        Text(emoji, fontSize = 22.sp, modifier = Modifier.clip(CircleShape).clickable { model.react(message.optString("id"), emoji); closeMenu() }.padding(4.dp))
                    }
                }
                // The horizontal scroll keeps the second row on one line, however narrow the
                // screen is.
                Row(Modifier.fillMaxWidth().horizontalScroll(androidx.compose.foundation.rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    quickReactions.drop(7).forEach { emoji ->
                        Text(emoji, fontSize = 22.sp, modifier = Modifier.clip(CircleShape).clickable { model.react(message.optString("id"), emoji); closeMenu() }.padding(4.dp))
                    }
                }
            } }
            if (!showContextDetails) {
            MenuAction(
                Icons.Default.ContentCopy,
                "Скопировать",
                false
            ) {
                // Only the "text" field is copied. For a message without it, optString yields an
                // empty string, and that is what lands on the clipboard.
                clipboard.setText(AnnotatedString(message.optString("text")))
                closeMenu() }
            // Forward does not call closeMenu. Only onForward runs, so closing the sheet is left
            // to the caller.
            MenuAction(
                Icons.Default.Forward,
                "Переслать",
                false
            ) { onForward() }
            MenuAction(
                Icons.Default.Reply,
                "Ответить",
                false
            ) {
                // onReply runs before closeMenu, so the caller gets the reply request before
                // onDismiss.
                onReply()
                closeMenu() }
            // Edit appears only when canEditMessage allows it for the current user and this
            // message. model.edit receives the whole message JSON.
            if (canEditMessage(state.me, message)) MenuAction(
                Icons.Default.Edit,
                "Редактировать",
                false
            ) {
                model.edit(message)
                closeMenu() }
            // The label follows the "pinned" flag: true shows "unpin", false or missing shows
            // "pin". Both send the same "pin" action, so the model decides which way to toggle.
            MenuAction(
                Icons.Default.PushPin,
                if (message.optBoolean("pinned")) "Открепить" else "Закрепить",
                false
            ) {
                model.messageAction(
                    message,
                    "pin"
                )
                closeMenu() }
            // A reminder about this message: WorkspaceTimeDialog in its reminder kind.
            MenuAction(
                Icons.Default.NotificationsActive,
                "Напомнить",
                false
            ) {
                // The menu stays open here. The reminder dialog closes both itself and the menu
                // when it is dismissed.
                showReminder = true }
            MenuAction(
                Icons.Default.Checklist,
                "Выбрать",
                false
            ) {
                onSelect()
                closeMenu() }
            MenuAction(
                Icons.Default.Star,
                "В $saved",
                false
            ) {
                // Without a category_id this moves the message into favorites as a whole. The
                // category picker below sends the same request with category_id added.
                model.operation(
                    "/api/favorites/move",
                    json(
                        "message_ids" to JSONArray(
                            listOf(message.optString("id"))
                        )
                    )
                )
                closeMenu() }
            MenuAction(
                Icons.Default.ContentCopy,
                "Скопировать ссылку",
                false
            ) {
                clipboard.setText(AnnotatedString("eli://message/${message.optString("id")}"))
                closeMenu() }
            if (moderator) Text(
                "Действия над сообщением",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp
            )
            if (moderator) MenuAction(
                Icons.Default.Folder,
                "Переместить в...",
                false
            ) {
                // Opens FavoriteCategoryPicker while the sheet stays open underneath.
                showFavoriteCategoryPicker = true }
            if (moderator) MenuAction(
                Icons.Default.LocalOffer,
                "Пометить как...",
                false
            ) {
                closeMenu() }
            if (moderator) MenuAction(
                Icons.Default.DeleteOutline,
                "Удалить",
                true
            ) {
                // Deleting always goes through the confirmation dialog and never calls the model
                // directly from here.
                showDeleteConfirm = true }
        }
            }
    }
    // The dialog gets the kind "reminder" and this message id. Closing it resets the flag and also
    // dismisses the menu.
    if (showReminder) WorkspaceTimeDialog(model, "reminder", message.optString("id")) { showReminder = false; onDismiss() }
    if (showFavoriteCategoryPicker) {
        // Dismissing the picker only hides it and leaves the menu open. Picking a category sends
        // the move with category_id and closes the whole menu.
        FavoriteCategoryPicker(
            model = model,
            onDismiss = { showFavoriteCategoryPicker = false },
            onSelect = { categoryId ->
                model.operation(
                    "/api/favorites/move",
                    json("message_ids" to JSONArray(listOf(message.optString("id"))), "category_id" to categoryId)
                )
                onDismiss()
            }
        )
    }

    // Confirming sends messageAction "delete" and closes the menu. Cancel, or tapping outside,
    // only hides the dialog, and the menu stays open.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = {
                Text("Удалить сообщение?")
            },
            text = {
                Text(
                    if (state.me?.optBoolean("is_admin") == true || state.me?.optString("role") == "admin") {
                        "Сообщение будет удалено у участников без уведомлений и отметки об удалении."
                    } else {
                        "Сообщение будет удалено у участников диалога."
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    model.messageAction(message, "delete")
                    onDismiss()
                }) {
                    Text("Удалить", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text("Отмена")
                }
            }
        )
    }
}

/**
 * Draws one full-width tappable row with an icon and a title. When danger is set, both take the
 * theme's error color, which only the delete entry uses. The icon has no content description
 * because the title beside it carries the meaning.
 */
@Composable
private fun MenuAction(
    icon: ImageVector,
    title: String,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    val foregroundColor = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = eliPanel
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Icon(icon, contentDescription = null, tint = foregroundColor, modifier = Modifier.size(22.dp))
            Text(title, color = foregroundColor, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
