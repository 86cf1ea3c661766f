/*
 * Shows a dialog where the user pans and zooms a picked image inside a square frame, then writes
 * the framed square out as a 512×512 JPEG and hands back a FileProvider URI. loadBitmap decodes
 * the image off the main thread, downsampling it and applying its EXIF rotation, into state owned
 * by AvatarCrop. Gestures and the slider both write the shared scale and offset state and then
 * call clamp, which keeps the image covering the frame. saveCrop maps that same screen-space state
 * back to bitmap pixels, so every step must use the same initialScale as the Crop scaling of the
 * displayed Image.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

@Composable
fun AvatarCrop(
    uri: Uri,
    dismissible: Boolean = false,
    onDismiss: () -> Unit,
    onReady: (Uri) -> Unit
) {
    val context = LocalContext.current
    // Keyed by uri, so a new uri starts again from null, which shows the spinner until
    // LaunchedEffect(uri) stores the new decode.
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val loadError = remember { mutableStateOf("") }
    // Multiplier on top of the base fit: at 1 the shorter image side exactly spans the frame, and
    // both inputs keep it within 1..4.
    val scale = remember { mutableFloatStateOf(1f) }
    // Translation in frame pixels from the centred position, applied through graphicsLayer.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Frame side in pixels, set by onSizeChanged; it is 1 until the frame is first measured.
    val cropSize = remember { mutableFloatStateOf(1f) }
    LaunchedEffect(uri) {
        try {
            bitmap.value = withContext(Dispatchers.IO) {
                loadBitmap(context, uri)
            }
        } catch (e: Exception) {
            // Any exception, including a missing stream, leaves bitmap null, so this text replaces
            // the spinner.
            loadError.value = "Не удалось открыть изображение"
        }
    }

    // Keeps the scaled image covering the whole crop area
    fun clamp() {
        val current = bitmap.value ?: return
        // Same factor ContentScale.Crop uses: frame side divided by the shorter bitmap side.
        val initialScale = cropSize.floatValue / min(current.width, current.height)
        val bx = offset.value.x
        val by = offset.value.y
        // Half the overhang on each axis; e.g. a 2000×1000 bitmap in a 1000 px frame at scale 2
        // gives initialScale 1, maxX (4000−1000)/2 = 1500 and maxY (2000−1000)/2 = 500, while at
        // scale 1 maxY is 0 and vertical panning is locked.
        val maxX = (current.width * initialScale * scale.floatValue - cropSize.floatValue) / 2f
        val maxY = (current.height * initialScale * scale.floatValue - cropSize.floatValue) / 2f
        offset.value = Offset(
            bx.coerceIn(-maxX, maxX),
            by.coerceIn(-maxY, maxY)
        )
    }

    fun saveCrop(current: Bitmap?) {
        if (current == null) return
        try {
            val initialScale = cropSize.floatValue / min(current.width, current.height)
            val finalScale = initialScale * scale.floatValue
            // Crop side in bitmap pixels; dividing the screen offset by finalScale converts it to
            // bitmap pixels, and the sign flips because moving the image right reveals content
            // further left.
            val cropWidth = min(current.width, current.height) / scale.floatValue
            // With the 2000×1000 example at scale 2, cropWidth is 500 and left is 750 −
            // offset.x/2, so the clamped offset 1500 gives 0, the left edge.
            val left = ((current.width - cropWidth) / 2f - offset.value.x / finalScale)
                .coerceIn(0f, current.width - cropWidth)
            val top = ((current.height - cropWidth) / 2f - offset.value.y / finalScale)
                .coerceIn(0f, current.height - cropWidth)
            // Scales the crop square onto the 512 px output, then shifts so its top-left lands at
            // the origin.
            val matrix = Matrix().apply {
                postScale(512f / cropWidth, 512f / cropWidth)
                postTranslate(-left * 512f / cropWidth, -top * 512f / cropWidth)
            }
            val output = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
            Canvas(output).drawBitmap(current, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            // The timestamp gives each save a new file in an avatars subfolder of the cache
            // directory.
            val file = File(context.cacheDir, "avatars/avatar-${System.currentTimeMillis()}.jpg")
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { output.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            output.recycle()
            // getUriForFile throws unless a provider with this authority declares a path covering
            // the file; that lands in the catch below.
            val authority = "${context.packageName}.files"
            onReady(FileProvider.getUriForFile(context, authority, file))
        } catch (e: Exception) {
            loadError.value = "Не удалось сохранить изображение"
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp)) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(text = "Настройте аватар", style = MaterialTheme.typography.titleLarge)
                Text(
                    text = "Двигайте фото и меняйте масштаб двумя пальцами или ползунком."
                )

                val currentBitmap = bitmap.value
                if (currentBitmap != null) {
                    // Square frame; clipToBounds hides the part of the scaled image outside it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clipToBounds()
                            .onSizeChanged { cropSize.floatValue = it.width.toFloat() }
                            .background(Color.Black)
                            .pointerInput(currentBitmap) {
                                detectTransformGestures { _, pan, zoom, _ ->
                                    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
                                    offset.value = offset.value + pan
                                    clamp()
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Filling the box with Crop centres the image at initialScale;
                        // graphicsLayer then scales about the centre and translates, which is the
                        // geometry clamp and saveCrop assume.
                        Image(
                            bitmap = currentBitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer(
                                    scaleX = scale.floatValue,
                                    scaleY = scale.floatValue,
                                    translationX = offset.value.x,
                                    translationY = offset.value.y
                                ),
                            contentScale = ContentScale.Crop
                        )
                        // The circle is only a guide; the saved output is the whole square.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .border(3.dp, Color.White, CircleShape)
                        )
                    }
                    if (loadError.value.isNotEmpty()) {
                        Text(text = loadError.value)
                    }
                } else {
                    if (loadError.value.isNotEmpty()) {
                        Text(text = loadError.value)
                    } else {
                        CircularProgressIndicator()
                    }
                }

                // Shares scale with the gestures; clamp is needed because zooming out shrinks the
                // allowed offset.
                Slider(
                    value = scale.floatValue,
                    onValueChange = {
                        scale.floatValue = it
                        clamp()
                    },
                    valueRange = 1f..4f
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("Отмена")
                    }
                    // Enabled only once a bitmap has been decoded.
                    Button(
                        onClick = { saveCrop(currentBitmap) },
                        enabled = currentBitmap != null
                    ) {
                        Text("Сохранить")
                    }
                }
            }
        }
    }
}

private fun loadBitmap(
    context: Context,
    uri: Uri
): Bitmap {
    // The first pass reads only outWidth and outHeight, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, bounds)
    }
    // Smallest power-of-two downsampling that keeps the longer side within 2048 px
    val sampleSize = generateSequence(1) { it * 2 }
        .first { max(bounds.outWidth, bounds.outHeight) / it <= 2048 }
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
    }
    // Each decode consumes its stream, so the uri is reopened; a null stream or a failed decode
    // throws, which the caller catches.
    val raw = context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream, null, options)
    } ?: error("Не удалось открыть изображение")
    // EXIF is read from a third stream; rotationDegrees is 0, 90, 180 or 270.
    val orientation = context.contentResolver.openInputStream(uri)?.use { stream ->
        ExifInterface(stream).rotationDegrees
    } ?: 0
    if (orientation == 0) {
        return raw
    }
    val matrix = android.graphics.Matrix().apply { postRotate(orientation.toFloat()) }
    // Returns a new filtered bitmap whose width and height swap for 90 and 270.
    return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
}
