/*
 * When the Compose disposable effect ends, restores the light-appearance flags that were captured
 * earlier for the status and navigation bars; a null controller changes nothing.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class EliSystemBarsDisposable(private val controller: WindowInsetsControllerCompat?, private val oldStatus: Boolean, private val oldNavigation: Boolean) : DisposableEffectResult { override fun dispose() { controller?.isAppearanceLightStatusBars = oldStatus; controller?.isAppearanceLightNavigationBars = oldNavigation } }
