/*
 * Picks one of two padded messages: a prompt to add contacts first when the list is empty,
 * otherwise a "contacts not found" notice.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun EmptyContactsText(contacts: List<Chat>) {
    Text(
        text = if (contacts.isEmpty()) {
            "Сначала добавьте контакты"
        } else {
            "Контакты не найдены"
        },
        modifier = Modifier.padding(16.dp)
    )
}
