/*
 * Fills a row-scoped button with a send icon, an 8dp gap and a text label whose wording depends on
 * whether the uris list is empty.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ShareTargetButtonContent(uris: List<Uri>) {
    // A null contentDescription leaves the icon without its own accessibility description, so the
    // text below serves as the label.
    Icon(Icons.Rounded.Send, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    // An empty list shows the first label; any non-empty list, even a single URI, shows the
    // second.
    Text(if (uris.isEmpty()) "Отправить" else "Добавить в диалог")
}
