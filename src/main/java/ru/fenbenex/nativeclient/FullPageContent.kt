/*
 * Renders the optional page navigation slot; null draws nothing.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.Composable

@Composable private fun FullPageNavigation(pageNavigation: (@Composable () -> Unit)?) {
    pageNavigation?.invoke()
}
