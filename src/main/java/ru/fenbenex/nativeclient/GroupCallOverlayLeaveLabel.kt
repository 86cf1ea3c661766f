/*
 * Shows the return label in a Row, with the current member count of the call against a fixed 6.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class GroupCallOverlayLeaveLabel(
    private val call: GroupCallState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope) {
        Text("Вернуться · ${call.members.size}/6")
    }
}
