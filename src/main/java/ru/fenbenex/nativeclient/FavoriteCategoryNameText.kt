/*
 * Shows the name being edited, or a fixed placeholder while it is blank, coloured by categoryTone
 * from the current hue and theme.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FavoriteCategoryNameText(
    dark: Boolean,
    name: MutableState<String>,
    hue: MutableFloatState,
) {
    // Reading the state here makes the text recompose whenever the name changes.
    val value =
        name.value
    Text(
        text =
            if (value.isBlank()) {
                "Цвет категории"
            } else {
                value
            },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
        color = categoryTone(hue.floatValue, dark, true),
    )
}
