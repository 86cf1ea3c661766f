/*
 * Shows the matching contact's name on one line, or the raw id when no contact has that id.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ContactNameText(
    contacts: List<Chat>,
    id: String
) {
    val contact = contacts.firstOrNull { value -> value.id == id }
    Text(contact?.name ?: id, maxLines = 1)
}
