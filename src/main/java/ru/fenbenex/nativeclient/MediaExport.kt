/*
 * Exposes the busy, progress, error, finished and transfer of a DownloadStatus through delegated
 * properties, so reads and writes go straight to that status, alongside cancel, launch and open
 * callbacks that default to no-ops.
 */
package ru.fenbenex.nativeclient

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MediaExport(
    private val status: DownloadStatus = DownloadStatus(),
) {
    var busy by status::busy
    var progress by status::progress
    var error by status::error
    var finished by status::finished
    var transfer by status::transfer
    var cancel: () -> Unit = {}
    var launch: () -> Unit = {}
    var open: () -> Unit = {}
}

/**
 * The export of one attachment into Downloads/Eli. Its status lives in DownloadsInProgress under
 * the file's key, so paging away and back shows a running or finished save; the saved copy's URI
 * is kept in the vault under the same key. launch runs downloadMediaExport on the app's scope,
 * cancel stops it, open shows the saved copy in another app.
 */
@Composable
internal fun rememberMediaExport(file: JSONObject, model: EliModel): MediaExport {
    val key = "media_export:" + file.optString("url")
    val context = LocalContext.current
    return remember(key) {
        MediaExport(DownloadsInProgress.status(key, model.api.vault.get(key) != null)).apply {
            launch = { transfer = model.app.scope.launch { downloadMediaExport(this@apply, model, key, model.app, file) } }
            cancel = { transfer?.cancel() }
            open = {
                model.api.vault.get(key)?.let { saved ->
                    val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(saved), attachmentOpenMime(file.optString("name"), file.optString("type")))
                    try { context.startActivity(view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } catch (_: ActivityNotFoundException) { error = "Нет приложения, чтобы открыть файл" }
                }
            }
        }
    }
}

/** The viewer's save button: saving shows its progress with a cancel, a saved file offers to open it. */
@Composable
internal fun DownloadControl(export: MediaExport, file: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        when {
            export.busy -> {
                CircularProgressIndicator({ export.progress }, Modifier.size(24.dp), color = Color.White)
                TextButton(export.cancel) { Text("Отменить") }
            }
            export.finished -> TextButton(export.open) { Text("Сохранено · Открыть") }
            else -> IconButton(export.launch) { Icon(Icons.Rounded.Download, "Сохранить «${file.optString("name")}» в Загрузки", tint = Color.White) }
        }
        if (export.error.isNotBlank()) Text(export.error, color = eliWarning, style = MaterialTheme.typography.labelSmall, maxLines = 2)
    }
}
