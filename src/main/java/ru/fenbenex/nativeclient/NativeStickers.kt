/*
 * Lists the user's stickers, builds new ones in an editor and draws a sticker from its JSON form.
 * StickersDialog loads the list and opens StickerEditor. The editor keeps every setting in Compose
 * state and rebuilds a JSON payload on each recomposition for a live StickerView preview. On save
 * it uploads a picked image first, then posts the same payload. StickerView reads only JSON
 * fields, so previews and saved stickers take one drawing path: webStickerShape supplies the clip
 * outline, stickerAnimationPhase drives the outline pulse, and text and media sizes derive from
 * the sticker's own width.
 */
package ru.fenbenex.nativeclient

import android.graphics.Color as AndroidColor
import android.net.Uri
import android.animation.ValueAnimator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the user's stickers in the grid of NativeStickersDialogContent (a tap sends one, each has
 * a delete button) with a button that opens StickerEditor on top; after a successful save the
 * list is fetched again so the new sticker appears.
 */
@Composable fun StickersDialog(model: EliModel, onDismiss: () -> Unit) {
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val showEditor = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the first load runs once when the dialog enters composition.
    // CancellationException is rethrown so leaving the dialog cancels the coroutine instead of
    // showing an error, and busy is cleared in finally on every outcome.
    LaunchedEffect(Unit) {
        busy.value = true
        try { reloadStickers(model, items) }
        catch (cause: CancellationException) { throw cause }
        catch (cause: Exception) { model.app.incidents.capture(cause); error.value = userFacingError(cause) }
        finally { busy.value = false }
    }
    
    FullPage("Мои стикеры", onDismiss) {
        NativeStickersDialogContent(it, model, onDismiss, scope, busy, items, showEditor, error)
    }
    
    // The save callback first hides the editor, then reloads in the dialog's own scope, so the
    // reload keeps running after the editor leaves composition.
    if (showEditor.value) {
        StickerEditor(model, { showEditor.value = false }, {
            showEditor.value = false
            scope.launch {
                try { reloadStickers(model, items) }
                catch (cause: CancellationException) { throw cause }
                catch (cause: Exception) { error.value = userFacingError(cause) }
            }
        })
    }
}

// Replaces the whole list with the "stickers" array of the response rather than merging, so a
// reload after saving shows exactly what the server holds.
internal suspend fun reloadStickers(model: EliModel, itemsState: MutableState<List<JSONObject>>) {
    itemsState.value = model.api.request("/stickers").objects("stickers")
}

/**
 * Holds every sticker setting as separate state, previews it live and saves it through payload.
 * Percent settings start at 100 (size, scales) or 0 (offsets) and stay within the slider and
 * gesture bounds set below.
 */
@Composable fun StickerEditor(model: EliModel, onDismiss: () -> Unit, onSaved: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var shape by remember { mutableStateOf("rectangle") }
    var color by remember { mutableStateOf("#42a5ff") }
    var font by remember { mutableStateOf("sans") }
    // Stays inside 16..38 because only the slider changes it; StickerView clamps to the same range
    // again when it draws.
    var fontSize by remember { mutableFloatStateOf(26f) }
    // Nothing in the editor changes this value, so every payload sends media_scale 100 alongside
    // the per-axis scales.
    var mediaScale by remember { mutableFloatStateOf(100f) }
    var effect by remember { mutableStateOf(true) }
    // Upload result, filled only after a successful save; until then the preview uses
    // selectedImage and payload writes empty media fields.
    var image by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Local picture chosen from the picker; null means no image, which also hides the image and
    // fit controls and turns gestures off.
    var selectedImage by remember { mutableStateOf<Uri?>(null) }
    // Set when the preview image fails to load; it blocks saving until another picture is picked
    // or the picture is removed.
    var previewFailed by remember { mutableStateOf(false) }
    var stickerSize by remember { mutableFloatStateOf(100f) }
    var mediaScaleX by remember { mutableFloatStateOf(100f) }
    var mediaScaleY by remember { mutableFloatStateOf(100f) }
    // Offsets are percent of the sticker's size, -50..50; 0 keeps the image centered.
    var mediaOffsetX by remember { mutableFloatStateOf(0f) }
    var mediaOffsetY by remember { mutableFloatStateOf(0f) }
    var stylingOpen by remember { mutableStateOf(false) }
    var fitOpen by remember { mutableStateOf(false) }
    
    // GetContent hands back null when the picker is cancelled, so the uri?.let keeps the previous
    // selection and its transform untouched.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // A new picture starts with a clean transform and no upload yet.
            selectedImage = it
            image = null
            error = ""
            previewFailed = false
            mediaScaleX = 100f
            mediaScaleY = 100f
            mediaOffsetX = 0f
            mediaOffsetY = 0f
        }
    }
    
    FullPage("Создать стикер", onDismiss) {
        Column(Modifier.padding(it).consumeWindowInsets(it).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Preview
            Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
                // Built from the current state on every recomposition, so the preview always
                // matches what Save would send, apart from media fields that exist only after
                // upload.
                val preview = payload(
                    stickerSize, mediaScaleX, mediaScaleY, mediaOffsetX, mediaOffsetY,
                    text, shape, color, font, fontSize, mediaScale, effect, image,
                )
                // Gestures are offered only when a picture is selected and no save is running; a
                // null handler makes StickerView skip the gesture modifier entirely. Zoom
                // multiplies both axes alike, so a pinch of 1.2 from 100 gives 120, clamped to
                // 50..250.
                StickerView(
                    sticker = preview,
                    model = model,
                    modifier = Modifier.size(200.dp),
                    previewUri = selectedImage,
                    onPreviewError = { previewFailed = true },
                    onTransform = if (selectedImage == null || busy) null else { pan, zoom ->
                        mediaScaleX = (mediaScaleX * zoom).coerceIn(50f, 250f)
                        mediaScaleY = (mediaScaleY * zoom).coerceIn(50f, 250f)
                        // Pan arrives as a fraction of the sticker size, so times 100 gives
                        // percent: a 20 px drag on a 200 px wide sticker is 0.1, adding 10 to the
                        // offset before clamping to -50..50.
                        mediaOffsetX = (mediaOffsetX + pan.x * 100f).coerceIn(-50f, 50f)
                        mediaOffsetY = (mediaOffsetY + pan.y * 100f).coerceIn(-50f, 50f)
                    },
                )
            }
            // The notice stays until a new pick or removal clears previewFailed; the Save button
            // checks the same flag.
            if (previewFailed) {
                Text(
                    "Не удалось открыть изображение. Выберите другой файл.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            
            // Text input
            NativeField("Текст стикера", text, false) { text = it.take(90) }
            
            // Shape selection
            ChoiceRow("Форма", shape, listOf("rectangle" to "Горизонтальный", "square" to "Квадрат", "round" to "Круг", "portrait" to "Вертикальный")) { shape = it }
            
            // Sticker size
            Column {
                // toInt truncates, so the label shows 87 for 87.9, matching the integer payload
                // sends.
                Text("Размер стикера: ${stickerSize.toInt()}%")
                Slider(stickerSize, onValueChange = { stickerSize = it }, valueRange = 50f..100f)
            }
            
            // Image selection
            TextButton(
                onClick = { launcher.launch("image/*") },
                enabled = !busy,
            ) { Text("Выбрать картинку или гиф") }
            
            if (selectedImage != null) {
                // Clears the upload and the error flag but keeps the scale and offset values; the
                // next pick resets those.
                TextButton(onClick = { selectedImage = null; image = null; previewFailed = false }, enabled = !busy) { Text("Убрать картинку") }
                SwitchRow("Эффект на изображении", "", effect) { effect = it }
            }

            // Media transform controls
            if (selectedImage != null) {
                TextButton(onClick = { fitOpen = !fitOpen }) {
                    Text(if (fitOpen) "Скрыть подгонку изображения" else "Подогнать изображение")
                }
                // The sliders use the same ranges as the gesture clamps, so sliders and pinch/drag
                // can be mixed without leaving the bounds.
                if (fitOpen) {
                    Column {
                        Text("Масштаб по горизонтали: ${mediaScaleX.toInt()}%")
                        Slider(mediaScaleX, onValueChange = { mediaScaleX = it }, valueRange = 50f..250f)
                    }
                    Column {
                        Text("Масштаб по вертикали: ${mediaScaleY.toInt()}%")
                        Slider(mediaScaleY, onValueChange = { mediaScaleY = it }, valueRange = 50f..250f)
                    }
                    Column {
                        Text("Смещение по горизонтали: ${mediaOffsetX.toInt()}%")
                        Slider(mediaOffsetX, onValueChange = { mediaOffsetX = it }, valueRange = -50f..50f)
                    }
                    Column {
                        Text("Смещение по вертикали: ${mediaOffsetY.toInt()}%")
                        Slider(mediaOffsetY, onValueChange = { mediaOffsetY = it }, valueRange = -50f..50f)
                    }
                }
            }

            TextButton(onClick = { stylingOpen = !stylingOpen }) {
                Text(if (stylingOpen) "Скрыть оформление" else "Оформление")
            }
            if (stylingOpen) {
                // Colors
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    // Selection compares hex strings exactly, so only a color stored in this exact
                    // spelling gets the ring border.
                    listOf("#42a5ff", "#ff6b9d", "#a97cff", "#46d5a1", "#ffbd55", "#f5f5f5").forEach { item ->
                        Box(Modifier.size(42.dp).clip(CircleShape).background(Color(AndroidColor.parseColor(item))).border(if (color == item) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape).clickable { color = item })
                    }
                }

                // StickerView maps serif, mono and handwritten to their own families; "sans" and
                // "rounded" both fall through to SansSerif.
                ChoiceRow("Шрифт", font, listOf("sans" to "Обычный", "rounded" to "Мягкий", "handwritten" to "Рукописный", "serif" to "С засечками", "mono" to "Моноширинный")) { font = it }
                
                // Font size
                Text("Размер текста: ${fontSize.toInt()}")
                Slider(fontSize, onValueChange = { fontSize = it }, valueRange = 16f..38f)
            }
            
            // Save button
            Button(onClick = {
                if (busy) return@Button
                busy = true; error = ""
                val uri = selectedImage
                val sticker = payload(
                    stickerSize, mediaScaleX, mediaScaleY, mediaOffsetX, mediaOffsetY,
                    text, shape, color, font, fontSize, mediaScale, effect, image,
                )
                scope.launch {
                    // payload and the image uri were captured before launch, so edits made while
                    // the upload runs do not change what is posted.
                    try {
                        if (uri != null) {
                            // Every save with a picture uploads it again, and the returned url,
                            // type and name overwrite the empty media fields of the captured
                            // payload.
                            val uploaded = model.mediaUpload(uri).getJSONObject("file")
                            image = uploaded
                            sticker.put("media_url", uploaded.optString("url"))
                            sticker.put("media_type", uploaded.optString("type"))
                            sticker.put("media_name", uploaded.optString("name"))
                        }
                        // Posted only after any upload succeeded; an upload failure skips the post
                        // and lands in the Exception catch with its message shown.
                        model.api.request("/stickers", sticker)
                        // Called only when the post returned without throwing; StickersDialog then
                        // closes the editor and reloads the list.
                        onSaved()
                    } catch (cause: CancellationException) {
                        // Rethrown so leaving the editor mid-save cancels the coroutine instead of
                        // showing a cancellation as a save error.
                        throw cause
                    } catch (cause: Exception) {
                        error = userFacingError(cause)
                    } finally {
                        busy = false
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy && !previewFailed && (text.isNotBlank() || selectedImage != null)) {
                // Enabled only when not busy, the preview loaded, and there is either non-blank
                // text or a picture, so an empty sticker cannot be sent.
                Text(if (busy) "Сохранение…" else "Сохранить и отправить")
            }
        }
    }
}

/**
 * Turns editor state into the JSON object both the preview and the POST use. Floats are truncated
 * with toInt, so a font size of 26.7 is sent as 26; with no upload yet the three media fields are
 * empty strings.
 */
private fun payload(
    stickerSize: Float,
    mediaScaleX: Float,
    mediaScaleY: Float,
    mediaOffsetX: Float,
    mediaOffsetY: Float,
    text: String,
    shape: String,
    color: String,
    font: String,
    fontSize: Float,
    mediaScale: Float,
    effect: Boolean,
    image: JSONObject?,
) = json(
    "sticker_size" to stickerSize.toInt(),
    "media_scale_x" to mediaScaleX.toInt(),
    "media_scale_y" to mediaScaleY.toInt(),
    "media_offset_x" to mediaOffsetX.toInt(),
    "media_offset_y" to mediaOffsetY.toInt(),
    "text" to text,
    "shape" to shape,
    "color" to color,
    "font" to font,
    "font_size" to fontSize.toInt(),
    "media_scale" to mediaScale.toInt(),
    "media_effect" to effect,
    "media_url" to (image?.optString("url") ?: ""),
    "media_type" to (image?.optString("type") ?: ""),
    "media_name" to (image?.optString("name") ?: ""),
)

/**
 * Builds a clip outline by drawing in a fixed design canvas and scaling it to the real size. The
 * canvas is 220x220 for square and round, 220x320 for portrait, and 320x220 for every other kind,
 * including circle, heart and star, whose coordinates center on x=160.
 */
fun webStickerShape(kind: String): GenericShape = GenericShape { size, _ ->
    val width = if (kind in setOf("square", "round", "portrait")) 220f else 320f
    val height = if (kind == "portrait") 320f else 220f
    // Separate factors per axis stretch the outline to any box: at 200x137.5 px a 320x220 canvas
    // gives scaleX 0.625 and scaleY 0.625, while a non-matching box distorts it.
    val scaleX = size.width / width; val scaleY = size.height / height
    // An unknown or empty kind takes the else branch, a rounded rectangle, which is also what the
    // editor's "rectangle" choice produces.
    when (kind) {
        "circle" -> addOval(Rect(60 * scaleX, 16 * scaleY, 260 * scaleX, 204 * scaleY))
        "round" -> addOval(Rect(18f * scaleX, 18f * scaleY, 202f * scaleX, 202f * scaleY))
        "heart" -> {
            // The heart starts at its bottom tip, curves up the left lobe, dips to the notch at
            // (160, 73), mirrors on the right lobe and returns to the tip.
            moveTo(160f * scaleX, 205f * scaleY)
            cubicTo(
                132f * scaleX,
                180f * scaleY,
                62f * scaleX,
                139f * scaleY,
                62f * scaleX,
                78f * scaleY,
            )
            cubicTo(
                62f * scaleX,
                40f * scaleY,
                108f * scaleX,
                21f * scaleY,
                137f * scaleX,
                50f * scaleY,
            )
            lineTo(160f * scaleX, 73f * scaleY)
            lineTo(183f * scaleX, 50f * scaleY)
            cubicTo(
                212f * scaleX,
                21f * scaleY,
                258f * scaleX,
                40f * scaleY,
                258f * scaleX,
                78f * scaleY,
            )
            cubicTo(
                258f * scaleX,
                139f * scaleY,
                188f * scaleX,
                180f * scaleY,
                160f * scaleX,
                205f * scaleY,
            )
            close()
        }
        "star" -> {
            // Ten points alternating outer tips and inner corners, starting from the top tip and
            // going clockwise.
            moveTo(160f * scaleX, 14f * scaleY)
            lineTo(192f * scaleX, 79f * scaleY)
            lineTo(264f * scaleX, 89f * scaleY)
            lineTo(212f * scaleX, 140f * scaleY)
            lineTo(224f * scaleX, 212f * scaleY)
            lineTo(160f * scaleX, 178f * scaleY)
            lineTo(96f * scaleX, 212f * scaleY)
            lineTo(108f * scaleX, 140f * scaleY)
            lineTo(56f * scaleX, 89f * scaleY)
            lineTo(128f * scaleX, 79f * scaleY)
            close()
        }
        "square" -> addRoundRect(RoundRect(Rect(18f * scaleX, 18f * scaleY, 202f * scaleX, 202f * scaleY), CornerRadius(28f * scaleX, 28f * scaleY)))
        "portrait" -> addRoundRect(RoundRect(Rect(18f * scaleX, 12f * scaleY, 202f * scaleX, 308f * scaleY), CornerRadius(28f * scaleX, 28f * scaleY)))
        else -> addRoundRect(RoundRect(Rect(12f * scaleX, 18f * scaleY, 308f * scaleX, 202f * scaleY), CornerRadius(34f * scaleX, 34f * scaleY)))
    }
}

/**
 * Draws a sticker from its JSON: clipped background, optional image with its transform, optional
 * shading and centered text, inside a pulsing outline. previewUri, when given, wins over the
 * stored media_url, so the editor can show a local picture before upload.
 */
@Composable fun StickerView(
    sticker: JSONObject,
    model: EliModel,
    modifier: Modifier,
    previewUri: Uri? = null,
    onPreviewError: () -> Unit = {},
    onTransform: ((Offset, Float) -> Unit)? = null,
) {
    // A missing color falls back to the default blue, and an unparsable one throws inside
    // runCatching and falls back to the same blue.
    val accent = runCatching { Color(AndroidColor.parseColor(sticker.optString("color", "#42a5ff"))) }.getOrDefault(Color(0xff42a5ff))
    val shapeName = sticker.optString("shape")
    // Remembered per shape name so the GenericShape is rebuilt only when the shape changes, not on
    // every animation frame.
    val shape = remember(shapeName) { webStickerShape(shapeName) }
    val imageUrl = sticker.optString("media_url")
    val fontFamily = when (sticker.optString("font")) {
        "serif" -> FontFamily.Serif
        "mono" -> FontFamily.Monospace
        "handwritten" -> FontFamily.Cursive
        else -> FontFamily.SansSerif
    }
    val phase = stickerAnimationPhase()
    // Three stops blend the accent toward violet (46%), toward white (50%), then pure accent, so
    // any accent gives a gradient in its own hue.
    val neonBrush = Brush.linearGradient(listOf(lerp(accent, Color(0xffa56cff), 0.46f), lerp(accent, Color.White, 0.50f), accent))
    
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Width-to-height ratio of each shape's design canvas; it must match the canvases in
        // webStickerShape or the outline would be stretched.
        val base = when (shapeName) {
            "square" -> 1f
            "round" -> 1f
            "portrait" -> 220f / 320f
            else -> 320f / 220f
        }
        val widthLimit = maxWidth
        // Converts the height limit into the width it allows, so the smaller of the two fits the
        // box. In a 200x200 dp box a rectangle (ratio ≈1.455) gets width 200 and height 137.5, a
        // portrait (ratio 0.6875) width 137.5 and height 200.
        val heightLimit = maxHeight * base
        // sticker_size shrinks the fitted size: 50 halves it, values outside 50..100 are clamped,
        // and a missing field means full size.
        val stickerWidth = minOf(widthLimit, heightLimit) * (sticker.optInt("sticker_size", 100).coerceIn(50, 100) / 100f)
        val stickerHeight = stickerWidth / base
        // Lets the running gesture detector call the newest callback without restarting
        // pointerInput on each recomposition; the detector restarts only when previewUri changes.
        val gestureTransform = rememberUpdatedState(onTransform)
        // Pan is reported as a fraction of the sticker size.
        val gestureModifier = if (onTransform == null) Modifier else Modifier.pointerInput(previewUri) {
            // Pan is divided by the sticker's pixel size so callers get fractions, independent of
            // screen density or box size.
            detectTransformGestures { _, pan, zoom, _ ->
                gestureTransform.value?.invoke(Offset(pan.x / size.width, pan.y / size.height), zoom)
            }
        }
        // The pulse factor runs 0.85..1.2 while animating and rests at 1.025 when
        // stickerAnimationPhase returns 0.5.
        Box(Modifier.size(stickerWidth, stickerHeight).then(gestureModifier).neonOutline(shape, neonBrush, phase * 0.35f + 0.85f), contentAlignment = Alignment.Center) {
            val hasVisualMedia = previewUri != null || imageUrl.isNotBlank()
            val isMediaEffect = sticker.optBoolean("media_effect", true)
            // Three cases: image without effect gives a transparent base so the picture shows
            // unchanged, image with effect a faint dark tint, and no image a nearly opaque dark
            // fill slightly tinted by the accent.
            val baseColor = if (hasVisualMedia && !isMediaEffect) Color.Transparent else if (hasVisualMedia) lerp(Color(0x29030812), accent, 0.1f) else lerp(Color(0xf0040a18), accent, 0.13f)
            Box(Modifier.fillMaxSize().clip(shape).background(baseColor), contentAlignment = Alignment.Center) {
                if (hasVisualMedia) {
                    // Crop fills the clipped shape before the graphicsLayer scale and shift, so
                    // offsets move the picture within the outline rather than moving the outline.
                    AsyncImage(
                        model = previewUri ?: model.api.url(imageUrl).toString(),
                        contentDescription = "Изображение стикера",
                        modifier = Modifier.fillMaxSize().graphicsLayer {
                            // Older stickers with only media_scale use it for both axes, since it
                            // becomes the default for the per-axis fields.
                            val legacyScale = sticker.optInt("media_scale", 100)
                            scaleX = sticker.optInt("media_scale_x", legacyScale).coerceIn(50, 250) / 100f
                            scaleY = sticker.optInt("media_scale_y", legacyScale).coerceIn(50, 250) / 100f
                            // Offsets are percent of the layer size: 25 on a 200 px wide layer
                            // shifts it 50 px right.
                            translationX = size.width * sticker.optInt("media_offset_x", 0).coerceIn(-50, 50) / 100f
                            translationY = size.height * sticker.optInt("media_offset_y", 0).coerceIn(-50, 50) / 100f
                        },
                        onError = { if (previewUri != null) onPreviewError() },
                        contentScale = ContentScale.Crop,
                    )
                }
                // Dark vertical gradient, 3% to 16% black, drawn over the image only when the
                // effect is on.
                if (hasVisualMedia && isMediaEffect) {
                    Box(
                        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.03f), Color.Black.copy(alpha = 0.16f)))),
                    )
                }
            }
            // Fraction of the sticker width the text may use; narrower shapes get less so the text
            // stays inside the outline.
            val textWidth = when (shapeName) {
                "square" -> 0.68f
                "round" -> 0.68f
                "circle" -> 0.54f
                "star" -> 0.48f
                "heart" -> 0.55f
                else -> 0.68f
            }
            val textScale = when (shapeName) { "star" -> 0.78f; "heart" -> 0.88f; else -> 1f }
            val density = LocalDensity.current
            // Text scales with the sticker: font_size 26, scale 1, width 200 dp gives 26*200/300 ≈
            // 17.3 sp. Dividing by fontScale cancels the system font-size setting so text keeps
            // its proportion to the sticker.
            val textSize = (sticker.optInt("font_size", 26).coerceIn(16, 38) * textScale * stickerWidth.value / 300f / density.fontScale).sp
            Text(
                sticker.optString("text"),
                Modifier.width(stickerWidth * textWidth),
                color = Color.White,
                fontSize = textSize,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = fontFamily,
                textAlign = TextAlign.Center,
                lineHeight = textSize * 1.12f,
                maxLines = 4,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.85f),
                        offset = Offset(0f, 2f),
                        blurRadius = 4f,
                    ),
                ),
            )
        }
    }
}

/**
 * Returns the outline pulse phase, 0..1 eased back and forth over 2.2 s each way.
 */
@Composable private fun stickerAnimationPhase(): Float {
    // The pulse runs only while animations are enabled and the screen is at least started.
    val lifecycleOwnerValue = LocalLifecycleOwner.current
    val lifecycleState = lifecycleOwnerValue.lifecycle.currentStateAsState().value
    // When animators are off or the screen is below STARTED, it returns a fixed 0.5, the middle of
    // the pulse range, and skips the infinite transition.
    if (!ValueAnimator.areAnimatorsEnabled() || !lifecycleState.isAtLeast(Lifecycle.State.STARTED)) return 0.5f
    return rememberInfiniteTransition(label = "ELi sticker").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2_200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "neon pulse",
    ).value
}
