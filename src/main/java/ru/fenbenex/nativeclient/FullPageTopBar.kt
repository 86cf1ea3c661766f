/*
 * Builds a full-page top app bar on the app background, with an optional back icon that calls
 * onClose.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.basicMarquee
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * softWrap off and maxLines 1 keep the title on one line, and a marquee with Int.MAX_VALUE
 * iterations scrolls it when it is too long.
 */
@Composable private fun FullPageTopBar(title: String, showBack: Boolean, onClose: () -> Unit) = TopAppBar(title = { Text(title, modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE), fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1) }, navigationIcon = { if (showBack) EliIcon(Icons.Rounded.ArrowBack, "Назад", onClose) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = eliBackground))
