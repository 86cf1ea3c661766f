/*
 * Uploads the picked image, posts its returned file URL as the group's avatar, then refreshes the
 * model; busy is set throughout and any failure is shown through error.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun uploadGroupAvatar(
  model: EliModel,
  ready: Uri,
  chat: Chat,
  busy: MutableState<Boolean>,
  error: MutableState<String>,
) {
  busy.value = true
  try {
    val upload = model.mediaUpload(ready)
    val file = upload.getJSONObject("file")
    model.api.request("/groups/${chat.id}/avatar", json("avatar" to file.getString("url")))
    model.refresh()
  } catch (exception: CancellationException) {
    // Rethrown so that coroutine cancellation passes on instead of being shown as an error.
    throw exception
  } catch (exception: Exception) {
    error.value = userFacingError(exception)
  } finally {
    busy.value = false
  }
}
