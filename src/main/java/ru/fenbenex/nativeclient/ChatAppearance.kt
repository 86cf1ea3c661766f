/*
 * Provides appearance helpers for message bubbles: a composition local holding a gradient shift, a
 * mapping from scroll position to that shift, and a composable reporting whether animation is
 * allowed. The motion flag is read once when remembered, then read again whenever the system
 * animator scale changes or the lifecycle owner reaches ON_START.
 */
package ru.fenbenex.nativeclient

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.sin

/**
 * Defaults to 0f, meaning no shift, when nothing above provides a value.
 */
val LocalBubbleGradient: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 0f }

const val GRADIENT_PREFERENCE = "appearance_message_gradient"

/**
 * Clamps to ±1,000,000 before dividing, and the result always stays within ±0.08; e.g. scroll 754
 * gives 754/480 ≈ 1.571 ≈ π/2, sin ≈ 1, shift ≈ 0.08; NaN or infinity gives 0.
 */
fun bubbleGradientShift(scroll: Float): Float =
    if (!scroll.isFinite()) 0f else sin(scroll.coerceIn(-1_000_000f, 1_000_000f) / 480f) * 0.08f

@Composable
fun rememberAppearanceMotionAllowed(): Boolean {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current

    // Motion is allowed unless the system animator duration scale is switched off.
    fun allowed(): Boolean = runCatching {
        // A missing setting counts as scale 1 and so allows motion, while any exception while
        // reading it disables motion.
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }.getOrDefault(false)

    var motionAllowed by remember(context) { mutableStateOf(allowed()) }
    DisposableEffect(context, owner) {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                motionAllowed = allowed()
            }
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) motionAllowed = allowed()
        }
        context.contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
        owner.lifecycle.addObserver(lifecycleObserver)
        // Both observers are removed when the context or owner changes or the composable leaves,
        // so old registrations do not keep updating state.
        onDispose {
            context.contentResolver.unregisterContentObserver(observer)
            owner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
    return motionAllowed
}

const val ELI_ABOUT_DESCRIPTION = "Eli — мессенджер для личного общения и групповых бесед. Обменивайтесь сообщениями, фотографиями и файлами, общайтесь по аудио- и видеосвязи. Доступен на Android и в браузере."
