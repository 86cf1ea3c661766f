/*
 * Streams a finished backup archive from the server into a file the user chose and returns the
 * number of bytes copied.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Request
import org.json.JSONObject

internal suspend fun adminBackupToolsDownload(
    model: EliModel,
    job: JSONObject,
    owner: String,
    uri: Uri
): Long {
    val request = Request.Builder()
        .url(model.api.url("/api/admin/backups/${job.optString("job_id")}/download"))
        .build()
    // use closes the response even when a check below throws.
    return model.api.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("Не удалось скачать резервную копию")
        val body = response.body ?: throw IOException("Пустой архив")
        // Stop if another account signed in meanwhile
        if (model.state.value.me?.optString("id") != owner) throw CancellationException("account changed")
        // Mode w truncates an existing file; a null stream becomes an IOException.
        model.app.contentResolver.openOutputStream(uri, "w")?.use { output ->
            body.byteStream().use { input -> input.copyTo(output) }
        } ?: throw IOException("Не удалось записать файл")
    }
}
