/*
 * The delivery mark on the user's own message: one check once the server has it, two once someone
 * besides the sender has read it. read_by lists the sender too, so reading takes two entries, as in
 * PhotoMessageTimestamp.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun DeliveryStatus(message: JSONObject) {
    val read = (message.optJSONArray("read_by")?.length() ?: 0) > 1
    Icon(if (read) Icons.Rounded.DoneAll else Icons.Rounded.Check, if (read) "Прочитано" else "Отправлено", Modifier.size(16.dp), tint = if (read) EliBlue else EliMuted)
}
