/*
 * Draws one admin test as a row with its title and a run button, with the test's stored result
 * below it. The button passes a runAdminTest block to perform, which decides how to launch it, and
 * is disabled whenever the shared busy flag is true.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun AdminTestRow(
    test: String,
    title: String,
    perform: (suspend () -> Unit) -> Unit,
    model: EliModel,
    busy: MutableState<Boolean>,
    results: MutableState<Map<String, JSONObject>>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { perform { runAdminTest(test, model, results) } }, enabled = !busy.value) {
                Text(stringResource(R.string.admin_run))
            }
        }
        // Nothing appears until runAdminTest has stored an entry for this test name.
        results.value[test]?.let { AdminResult(it) }
    }
}
