/*
 * Renders a 40 dp icon button that, when tapped, launches applyContactSet for the given JSON set
 * in the caller's coroutine scope, passing setError along. The tap itself only starts the
 * coroutine.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun PresetButton(
    presetScope: CoroutineScope,
    model: EliModel,
    set: JSONObject,
    setError: MutableState<String>
) {
    IconButton(
        onClick = remember(presetScope, model, set) {
            {
                presetScope.launch {
                    applyContactSet(model, set, setError)
                }
            }
        },
        modifier = Modifier.size(40.dp),
        content = { Icon(Icons.Default.Delete, null) }
    )
}
