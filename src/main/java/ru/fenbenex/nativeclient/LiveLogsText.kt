/*
 * Shows the collected log lines as one monospaced text block that scrolls inside a box capped at
 * 260 dp tall.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LiveLogsText(lines: MutableState<List<String>>) {
    // Lines are joined with newlines, and while the list is empty or holds only blank lines a
    // connecting placeholder is shown instead.
    Text(
        lines.value.joinToString("\n").ifBlank { "Подключение…" },
        Modifier
            .fillMaxWidth()
            .heightIn(max = 260.dp)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
