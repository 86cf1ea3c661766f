/*
 * Shows a Material 3 top app bar with a scrolling title and, when requested, a back button.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is needed for the call to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable internal fun EliFullPageAppBar(title: String, showBack: Boolean, onClose: () -> Unit) {
    TopAppBar(title = { EliFullPageTitle(title) }, navigationIcon = { EliFullPageBackIcon(showBack, onClose) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = EliBackground))
}
