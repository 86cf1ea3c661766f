/*
 * Draws the leading icon for a time-based item, choosing an active-notification icon when reminder
 * is true and a schedule icon otherwise.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class WorkspaceTimeIcon(private val reminder: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 12dp padding around a 24dp icon fills a 48dp square; the null content description
        // leaves it unannounced by accessibility services, and the onPrimaryContainer tint suits a
        // primaryContainer background.
        Icon(
            if (reminder) Icons.Rounded.NotificationsActive else Icons.Rounded.Schedule,
            null,
            Modifier.padding(12.dp).size(24.dp),
            MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
}
