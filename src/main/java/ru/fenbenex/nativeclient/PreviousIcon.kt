/*
 * Draws the gallery's previous-page chevron, tinted to show whether an earlier page exists.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only page 0 gets the muted tint, and every later page is white.
 */
@Composable @OptIn(ExperimentalFoundationApi::class)
internal fun PreviousIcon(pager: PagerState) = Icon(Icons.Rounded.ChevronLeft, "Предыдущее", tint = if (pager.currentPage > 0) Color.White else eliMuted)
