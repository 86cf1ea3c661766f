/*
 * Scrolls forward by a pixel count inside an already open scroll scope.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.gestures.ScrollScope

internal fun ScrollScope.scrollByOffset(extra: Int) {
    scrollBy(extra.toFloat())
}
