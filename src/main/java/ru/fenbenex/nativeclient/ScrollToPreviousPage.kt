/*
 * Animates the gallery pager one page back from its current page, suspending until the scroll
 * completes.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
private suspend fun scrollToPreviousPage(pager: PagerState) { pager.animateScrollToPage(pager.currentPage - 1) }
