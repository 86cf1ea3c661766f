/*
 * Renders one page of a media gallery pager, choosing a viewer from each item's MIME-style "type"
 * field. Images get a zoomable photo that writes zoom changes into the shared zoomed state. Video
 * and audio get centered inline playback, and anything else shows a padded attachment card.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@OptIn(ExperimentalFoundationApi::class)
internal class NativeMediaPage(
    private val gallery: List<JSONObject>,
    private val pager: PagerState,
    private val model: EliModel,
    private val zoomed: MutableState<Boolean>
) {
    @Composable fun PagerScope.Page(page: Int) {
        // The item is read before the current-page check, so page must be a valid gallery index
        // even for pages that render nothing.
        val item = gallery[page]
        // Only the currently shown page renders its content.
        if (page != pager.currentPage) return
        when {
            item.optString("type").startsWith("image/") -> ZoomablePhoto(item, model, Modifier.fillMaxSize()) { zoomed.value = it }
            // Video and audio share this branch, so an item typed "audio/mpeg" plays inline just
            // like a video.
            item.optString("type").startsWith("video/") || item.optString("type").startsWith("audio/") -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { InlineMedia(item, model, {}, true) }
            else -> Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) { AttachmentCard(item, model) }
        }
    }
}
