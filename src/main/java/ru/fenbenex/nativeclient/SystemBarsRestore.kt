/*
 * Restores the saved light status-bar and light navigation-bar flags when a Compose disposable
 * effect ends; a null controller makes disposal do nothing.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class SystemBarsRestore(
    private val controller: WindowInsetsControllerCompat?,
    private val oldStatus: Boolean,
    private val oldNavigation: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        controller?.isAppearanceLightStatusBars = oldStatus
        controller?.isAppearanceLightNavigationBars = oldNavigation
    }
}
