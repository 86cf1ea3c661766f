/*
 * Draws the gallery's next-page chevron, tinted to show whether a later page exists.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * For a 3-item gallery, lastIndex is 2, so pages 0 and 1 tint white and page 2 is muted.
 */
@Composable @OptIn(ExperimentalFoundationApi::class)
internal fun NextIcon(pager: PagerState, gallery: List<JSONObject>) = Icon(Icons.Rounded.ChevronRight, "Следующее", tint = if (pager.currentPage < gallery.lastIndex) Color.White else eliMuted)
