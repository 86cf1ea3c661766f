/*
 * Shows a full-screen dialog that pages through the photos and videos of a chat. MediaViewer
 * builds the gallery once per tapped file and picks the start page. It also holds the pager, the
 * zoom flag and a coroutine scope, which MediaViewerSurface shares and draws from. The top bar and
 * the download control read the item at the pager's current page, and each page is drawn by
 * NativeMediaPage with the shared zoom flag. The bottom arrows move between pages with animated
 * scrolls launched in the shared scope.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the state MediaViewer creates, so one instance can be remembered per gallery and pager;
 * invoke composes the whole viewer from it.
 */
internal class MediaViewerSurface(
    val gallery: List<JSONObject>,
    val pager: PagerState,
    val onDismiss: () -> Unit,
    val zoomed: MutableState<Boolean>,
    val model: EliModel,
    val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke() {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF03070E)) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                // Indexing by the current page needs a gallery that is not empty; MediaViewer
                // always gives at least the tapped file.
                val item = gallery[pager.currentPage]
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDismiss) { DismissIcon() }
                    // Falls back to the fixed label when the item has no name; a long name scrolls
                    // sideways without end instead of wrapping.
                    Text(
                        item.optString("name", "Медиа"),
                        Modifier.weight(1f).basicMarquee(iterations = Int.MAX_VALUE),
                        color = Color.White,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // The counter is one-based, so page index 2 of five items shows 3/5.
                    Text("${pager.currentPage + 1}/${gallery.size}", color = eliMuted)
                }
                // Swiping between pages is disabled while the current item is zoomed in
                HorizontalPager(
                    state = pager,
                    modifier = Modifier.weight(1f),
                    userScrollEnabled = !zoomed.value,
                ) { page -> with(NativeMediaPage(gallery, pager, model, zoomed)) { Page(page) } }
                // Reset zoom whenever the page changes
                LaunchedEffect(pager.currentPage) { zoomed.value = false }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The click lambda reads currentPage only when clicked, so one remembered
                    // lambda per scope and pager stays correct; disabling on page 0 keeps it from
                    // targeting index -1.
                    IconButton(
                        onClick = remember(scope, pager) { { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } } },
                        enabled = pager.currentPage > 0,
                    ) { PreviousIcon(pager) }
                    Spacer(Modifier.weight(1f))
                    // The export and its control are given the item at the current page, so they
                    // follow page changes.
                    DownloadControl(rememberMediaExport(item, model), item)
                    Spacer(Modifier.weight(1f))
                    // Enabled only before the last index, so the forward scroll never goes past
                    // the gallery's end.
                    IconButton(
                        onClick = remember(scope, pager) { { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } } },
                        enabled = pager.currentPage < gallery.lastIndex,
                    ) { NextIcon(pager, gallery) }
                }
            }
        }
    }
}

/**
 * The viewer ChatApp opens for a tapped file: the photos and videos of the open chat in their
 * order, starting at that file, or a file of another kind alone. The gallery is taken when it
 * opens, so messages arriving meanwhile do not move the pages.
 */
@Composable
internal fun MediaViewer(file: JSONObject, messages: List<JSONObject>, model: EliModel, onDismiss: () -> Unit) {
    // A message gives its files array, or its single file when that array is empty; only items
    // whose type starts with image/ or video/ are kept.
    val gallery = remember(file) {
        val media = messages.flatMap { message -> message.objects("files").ifEmpty { listOfNotNull(message.optJSONObject("file")) } }
            .filter { it.optString("type").startsWith("image/") || it.optString("type").startsWith("video/") }
        // When the tapped file is not among the kept media, for example a file of another type, it
        // is shown alone; either way the list holds it.
        if (media.any { it.optString("url") == file.optString("url") }) media else listOf(file)
    }
    // Starts at the first item with the tapped file's url; coerceAtLeast(0) turns a -1 from
    // indexOfFirst into the first page.
    val pager = rememberPagerState(gallery.indexOfFirst { it.optString("url") == file.optString("url") }.coerceAtLeast(0)) { gallery.size }
    // Keyed on the file, so opening another file starts unzoomed.
    val zoomed = remember(file) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // The surface is rebuilt only when gallery or pager change; the trailing () calls its
        // invoke to compose it.
        remember(gallery, pager) { MediaViewerSurface(gallery, pager, onDismiss, zoomed, model, scope) }()
    }
}
