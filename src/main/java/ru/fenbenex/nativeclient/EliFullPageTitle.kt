/*
 * Shows the title on one unwrapped line that scrolls as a marquee when it is too wide.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.basicMarquee
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable internal fun EliFullPageTitle(title: String) {
    // Int.MAX_VALUE iterations keeps the marquee repeating, and softWrap false keeps long titles
    // on one line.
    Text(title, Modifier.basicMarquee(iterations = Int.MAX_VALUE), fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
}
