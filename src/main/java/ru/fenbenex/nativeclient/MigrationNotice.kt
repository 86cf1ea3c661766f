/*
 * Shows at most one of two one-shot alert dialogs, chosen by migrationNotice from whether a
 * package is installed, the sign-in state and two flags stored in app.vault. The flags are read
 * once into remembered state. Each user action writes the flag to the vault and flips the local
 * state, so the dialog closes at once and stays closed on later launches. Nothing is drawn until
 * the splash is gone.
 */
package ru.fenbenex.nativeclient

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

// Migration notice for users who still have the old client installed.
//
// Two-step flow, one-shot each:
//  1. Intro notice — shown when the old package is detected, regardless of
//     auth state.
//  2. Cleanup dialog — shown after sign-in ([isLoggedIn] true), offers to
//     uninstall the old client.

const val OLD_ELI_PACKAGE = "ru.fenbenex.nativeclient"

@Composable
fun MigrationNoticeOverlay(app: EliApplication, isLoggedIn: Boolean, isSplashGone: Boolean) {
    val activity = LocalActivity.current
    // getPackageInfo throws when the package is absent, and any throwable counts as not installed;
    // the result is remembered, so it is not re-checked on recomposition.
    val oldClientInstalled = remember {
        try {
            app.packageManager.getPackageInfo(OLD_ELI_PACKAGE, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }
    // Only the exact string "true" counts as seen; a missing or different value leaves the flag
    // false.
    var introSeen by remember {
        mutableStateOf(app.vault.get("migration_intro_seen") == "true")
    }
    var cleanupSeen by remember {
        mutableStateOf(app.vault.get("migration_cleanup_seen") == "true")
    }

    // The remembered values above are already computed while the splash is up; only drawing waits.
    if (!isSplashGone) return

    when (migrationNotice(oldClientInstalled, isLoggedIn, introSeen, cleanupSeen)) {
        // The empty onDismissRequest means back or an outside tap never closes the intro; only its
        // button sets the flag.
        1 -> AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.migration_intro_title)) },
            text = { Text(stringResource(R.string.migration_intro_text)) },
            confirmButton = {
                TextButton(onClick = {
                    app.vault.put("migration_intro_seen", "true")
                    introSeen = true
                }) {
                    Text(stringResource(R.string.migration_intro_dismiss))
                }
            },
        )
        // Here, dismissing by back or an outside tap also marks cleanup seen, the same as either
        // button.
        2 -> AlertDialog(
            onDismissRequest = {
                app.vault.put("migration_cleanup_seen", "true")
                cleanupSeen = true
            },
            title = { Text(stringResource(R.string.migration_cleanup_title)) },
            text = { Text(stringResource(R.string.migration_cleanup_text)) },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        // With a null activity nothing is launched, and the flag below is still
                        // set, so the dialog does not come back.
                        activity?.startActivity(
                            Intent(
                                Intent.ACTION_DELETE,
                                Uri.parse("package:$OLD_ELI_PACKAGE"),
                            ),
                        )
                    } catch (_: Throwable) {
                        // Intent rejected — no crash.
                    }
                    app.vault.put("migration_cleanup_seen", "true")
                    cleanupSeen = true
                }) {
                    Text(stringResource(R.string.migration_cleanup_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    app.vault.put("migration_cleanup_seen", "true")
                    cleanupSeen = true
                }) {
                    Text(stringResource(R.string.migration_cleanup_dismiss))
                }
            },
        )
    }
}

// 0 = nothing to show, 1 = intro notice, 2 = cleanup dialog.
fun migrationNotice(oldInstalled: Boolean, signedIn: Boolean, introSeen: Boolean, cleanupSeen: Boolean): Int {
    // Intro wins over cleanup: installed, intro unseen, signed in gives 1; after the intro, signed
    // out gives 0, signed in gives 2.
    if (!oldInstalled) return 0
    if (!introSeen) return 1
    if (signedIn && !cleanupSeen) return 2
    return 0
}
