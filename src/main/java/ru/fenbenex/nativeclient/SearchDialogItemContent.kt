/*
 * Builds the lazy-list item renderer for search results: each index is looked up in items and cast
 * to JSONObject, so a non-JSONObject entry throws ClassCastException. Each row shows an avatar and
 * a name, then a handle line, with a button at the end. The button calls openDirectChat with the
 * model and the item, then calls onDismiss.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private fun searchDialogItemContent(
    items: List<Any?>,
    onDismiss: () -> Unit,
    model: EliModel,
): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val item = items[index] as JSONObject
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EliAvatar(displayName(item), item, model)
            Column(modifier = Modifier.weight(1f)) {
                Text(displayName(item), fontWeight = FontWeight.SemiBold)
                // Uses username when it is not blank, stripping one leading @ and adding one back,
                // so "@ann" and "ann" both show "@ann". A missing or blank username falls back to
                // the email field.
                Text(
                    text = item.optString("username").takeIf(String::isNotBlank)?.let { "@${it.removePrefix("@")}" }
                        ?: item.optString("email"),
                    color = eliMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chat is opened with the item first, and only then does onDismiss run.
            FilledTonalIconButton(
                onClick = {
                    openDirectChat(model, item)
                    onDismiss()
                },
            ) {
            }
        }
    }
}
