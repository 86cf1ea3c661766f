/*
 * Draws one call-control action as a round filled button above a centred caption, sized to the
 * width available inside a BoxWithConstraints. The button's colour depends on the end and selected
 * flags, and the glyph comes from GroupCallActionIcon. The mute and camera actions also announce
 * their on/off state to accessibility services, and that state is derived from selected.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private class GroupCallActionContent(
    private val large: Boolean,
    private val onClick: () -> Unit,
    private val label: String,
    private val selected: Boolean,
    private val end: Boolean,
    private val icon: ImageVector,
    private val description: String,
) : @Composable BoxWithConstraintsScope.() -> Unit {
    @Composable
    override fun invoke(receiver: BoxWithConstraintsScope) {
        // The button follows the available width but never exceeds a cap. For example, a large
        // action at 48dp maxWidth gets 48dp, and at 80dp it gets 64dp. A normal action at 80dp
        // gets 52dp.
        val actionSize = receiver.maxWidth.coerceAtMost(if (large) 64.dp else 52.dp)
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FilledIconButton(
                onClick = onClick,
                modifier = Modifier
                    .then(
                        if (label == "Микрофон" || label == "Камера") {
                            Modifier.semantics {
                                // Here selected means the device is switched off. So selected=true
                                // on "Микрофон" reads as microphone off, and selected=false reads as
                                // microphone on.
                                stateDescription = if (label == "Микрофон") {
                                    if (selected) "Микрофон выключен" else "Микрофон включён"
                                } else {
                                    if (selected) "Камера выключена" else "Камера включена"
                                }
                            }
                        } else {
                            Modifier
                        },
                    )
                    .size(actionSize),
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = when {
                        // The branches are checked in order, so end overrides selected. An action
                        // with end=true and selected=true still gets the end colour.
                        end -> Color(0xFFD64060)
                        selected -> Color(0xFF526E8C)
                        else -> Color(0xFF213E54)
                    },
                    contentColor = Color.White,
                ),
            ) {
                // A new icon object is built and invoked on every recomposition of this content
                // lambda.
                GroupCallActionIcon(icon = icon, description = description)()
            }
            // The caption wraps to at most two centred lines below the button.
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFFCADDEB),
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}
