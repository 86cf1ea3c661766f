/*
 * Effect cleanup that shows the system bars again when disposed, and does nothing when the
 * controller is null.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ShowSystemBarsOnDispose(
    val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
