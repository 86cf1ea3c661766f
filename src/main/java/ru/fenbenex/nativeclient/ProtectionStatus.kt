/*
 * Shows a shield icon and a line of text about how conversations are protected. On first
 * composition it asks the server for the security status once. The wording switches to the
 * stronger claim only after that request returns true.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

// Строка состояния защиты переписки. О защите при хранении говорит только тогда,
// когда сервер подтвердил, что хранилище зашифровано; при сбое проверки
// остаётся надпись о защите при передаче.
@Composable
fun ProtectionStatus(model: EliModel) {
  // Starts as false, so the weaker wording shows until the server confirms encryption.
  var encrypted by remember { mutableStateOf(false) }
  // The Unit key runs the request once per entry into composition, not on every recomposition.
  LaunchedEffect(Unit) {
    encrypted = try {
      // optBoolean gives false when the field is missing, so an incomplete answer keeps the weaker
      // wording.
      model.api.request("/api/security/status").optBoolean("storage_encrypted")
    } catch (cancelled: CancellationException) {
      // Rethrown so that leaving composition still cancels the coroutine.
      throw cancelled
    } catch (e: Exception) {
      // Any other failure skips the assignment and leaves encrypted false.
      return@LaunchedEffect
    }
  }
  Row(
    modifier = Modifier.padding(8.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top
  ) {
    Icon(Icons.Rounded.Shield, null, Modifier.size(18.dp), tint = EliBlue)
    Text(
      if (encrypted) "Переписка защищена при передаче и хранении"
      else "Переписка защищена при передаче",
      style = MaterialTheme.typography.bodySmall,
      color = EliMuted
    )
  }
}
