/*
 * Labels the submit button as login when a PIN is configured, otherwise as PIN creation.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AdminDialogSubmitLabel(configured: Boolean) = Text(if (configured) "Войти" else "Создать PIN")
