/*
 * Bundles one attachment action with the title, hint, icon and color shown for it; the class is
 * visible only inside this file, where AttachmentSheet lists the choices.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private data class AttachmentChoice(
    val action: AttachmentAction,
    val title: String,
    val hint: String,
    val icon: ImageVector,
    val color: Color,
)

private val attachmentChoices = listOf(
    AttachmentChoice(AttachmentAction.GALLERY, "Галерея", "Фото и видео", Icons.Rounded.PhotoLibrary, eliBlue),
    AttachmentChoice(AttachmentAction.CAMERA, "Камера", "Сделать снимок", Icons.Rounded.PhotoCamera, Color(0xFF2E9E6A)),
    AttachmentChoice(AttachmentAction.FILES, "Файлы", "Документы и другие файлы", Icons.Rounded.AttachFile, Color(0xFF8E6BD8)),
)

/** The composer's 📎 sheet: a tap on a choice closes the sheet and hands its action to onPick. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AttachmentSheet(onDismiss: () -> Unit, onPick: (AttachmentAction) -> Unit) {
    ModalBottomSheet(onDismiss) {
        Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
            attachmentChoices.forEach { choice ->
                Row(
                    Modifier.fillMaxWidth().clickable { onDismiss(); onPick(choice.action) }.padding(horizontal = 24.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(choice.icon, null, Modifier.size(28.dp), tint = choice.color)
                    Column {
                        Text(choice.title, fontWeight = FontWeight.SemiBold)
                        Text(choice.hint, color = eliMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
