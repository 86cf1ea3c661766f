/*
 * Creates, shows and expires the user's own profile QR code, and checks incoming profile links.
 * ProfileQrCard requests a fresh link from the API and encodes it through profileQrMatrix into a
 * 512-pixel bitmap off the main thread. It then counts down the server's lifetime and replaces the
 * image with an expiry message when the count reaches zero. A retry counter keys that effect, so
 * either button restarts the whole cycle. profileQrToken validates a link string and extracts its
 * token. A caption helper for forwarded messages and two row-scoped button labels complete the
 * file.
 */
package ru.fenbenex.nativeclient

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Row-scoped text labels for refreshing the QR code and for showing a new code.
 */
internal val refreshQrLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Обновить QR-код",
  )
}
internal val showNewCodeLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Показать новый код",
  )
}

// Accepts only plain https profile links on the root path and returns their contact token.
fun profileQrToken(value: String): String? {
    // Any string that OkHttp cannot parse as an http or https URL is rejected here.
    val url = value.toHttpUrlOrNull() ?: return null
    // Every part other than the query is pinned: the scheme, the host, port 443, no user info and
    // the bare root path. A link with the path /x or an explicit :8443 port therefore yields null.
    if (url.scheme != "https" || url.host != "messenger.example" ||
        url.port != 443 ||
        url.username.isNotBlank() || url.password.isNotBlank() ||
        url.encodedPath != "/"
    ) return null
    // The token must match the whole pattern: one or more letters, digits, _ or -, then a dot,
    // then exactly 64 lowercase hex digits. Uppercase hex, a token longer than 1024 characters or
    // a missing parameter all return null.
    return url.queryParameter("eli_contact_qr")
        ?.takeIf { it.length <= 1024 && Regex("[A-Za-z0-9_-]+\\.[a-f0-9]{64}").matches(it) }
}

/**
 * Trims the forwarded_from field and returns null when it is missing or only whitespace; otherwise
 * it prefixes the name with the Russian phrase for "forwarded from".
 */
fun forwardedMessageLabel(message: JSONObject): String? = message.optString("forwarded_from")
    .trim().takeIf { it.isNotBlank() }?.let { "Переслано от $it" }

/**
 * The 512 by 512 size must match ProfileQrCard, which reads exactly that many cells. MARGIN asks
 * ZXing for a four-module quiet zone inside that area.
 */
fun profileQrMatrix(value: String): BitMatrix =
    QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 4))

@Composable
fun ProfileQrCard(model: EliModel) {
    val state by model.state.collectAsStateWithLifecycle()
    var qrImage by remember { mutableStateOf<Bitmap?>(null) }
    var errorText by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    var seconds by remember { mutableIntStateOf(0) }
    // Each increment of retry cancels the running request or countdown and starts a fresh cycle
    // with the image and error cleared.
    LaunchedEffect(retry) {
        qrImage = null
        errorText = ""
        try {
            val data = model.api.request("/contacts/qr/create", JSONObject())
            // Encoding and pixel filling run on Dispatchers.Default so they stay off the main
            // thread; only the finished bitmap is assigned to state.
            qrImage = withContext(Dispatchers.Default) {
                val matrix = profileQrMatrix(data.getString("url"))
                // Pixels are stored row by row: index 513 maps to x = 513 % 512 = 1 and y = 513 /
                // 512 = 1. Set cells become black and all others white.
                val pixels = IntArray(512 * 512) { index ->
                    if (matrix[index % 512, index / 512]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                }
                Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888)
            }
            // This is the server's lifetime in seconds, 600 when the field is absent. The loop
            // counts it down once a second, and a value of zero or less goes straight to expiry.
            seconds = data.optInt("expires_in", 600)
            while (seconds > 0) {
                delay(1000)
                seconds -= 1
            }
            qrImage = null
            errorText = "QR-код устарел"
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            model.app.incidents.capture(error)
            errorText = "Не удалось показать QR-код"
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EliAvatar(state.me?.let(::displayName).orEmpty(), state.me, model, 72)
        Text(state.me?.let(::displayName).orEmpty(), style = MaterialTheme.typography.titleLarge)
        qrImage?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "QR-код моего профиля",
                modifier = Modifier.widthIn(max = 300.dp).fillMaxWidth().aspectRatio(1f)
                    .background(Color.White, RoundedCornerShape(20.dp)).padding(12.dp),
            )
        }
        // The spinner shows only while loading, meaning there is no image yet and no error.
        if (qrImage == null && errorText.isBlank()) CircularProgressIndicator()
        Text(
            if (errorText.isBlank()) "Покажите код другому пользователю Eli, чтобы добавить друг друга в контакты." else errorText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The error button and the always-present text button both increment retry, which restarts
        // the effect.
        if (errorText.isNotBlank()) Button(onClick = { retry += 1 }) { Text("Создать новый QR-код") }
        TextButton(onClick = { retry += 1 }) { Text("Обновить") }
    }
}
