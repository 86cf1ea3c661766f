/*
 * Renders an admin confirmation text button as a composable function object that is called with a
 * Composer and a change mask. The button is enabled only when no work is in progress and the PIN
 * and reason checks pass. Clicking it builds a JSON payload from the current PIN and reason state
 * and hands it to onConfirm. The click handler is kept in the composition and rebuilt only when
 * onConfirm or kind changes.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

internal class AdminUserConfirmationButton(
    private val busy: Boolean,
    private val needsPin: Boolean,
    private val kind: String,
    private val onConfirm: (JSONObject) -> Unit,
    private val pinState: MutableState<String>,
    private val reasonState: MutableState<String>
): Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the low two change bits equal 2 and the composer reports it can skip, the whole
        // group is skipped.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -218887644,
                    changed,
                    -1,
                    "ru.fenbenex.nativeclient.AdminUserConfirmation.<anonymous> (NativeAdmin.kt:105)"
                )
            }
            // The PIN must be 4 to 6 digits, and a ban needs a reason of at least 3 characters
            val confirmEnabled =
                !busy && (!needsPin || pinState.value.matches(Regex("[0-9]{4,6}"))) && (kind != "ban" || reasonState.value.trim().length >= 3)
            composer.startReplaceGroup(-1224400529)
            val invalid =
                composer.changed(onConfirm) or composer.changed(kind)
            var onClick = composer.rememberedValue()
            // The lambda reads pinState and reasonState when clicked, so it needs rebuilding only
            // when onConfirm or kind changes; on the first run the slot holds Composer.Empty.
            if (invalid || onClick === Composer.Empty) {
                onClick = {
                    val payload = json(
                        "pin" to pinState.value,
                        "reason" to reasonState.value.trim()
                    )
                    if (kind.startsWith("role-")) {
                        // For example, kind "role-admin" adds role "admin"; any other kind sends
                        // only pin and reason.
                        payload.put(
                            "role",
                            kind.removePrefix("role-")
                        )
                    }
                    onConfirm(payload)
                }
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val confirmClick = onClick as () -> Unit
            // Closes the group opened before the remembered-value lookup, keeping the composer's
            // group structure balanced.
            composer.endReplaceGroup()
            TextButton(
                confirmClick,
                null,
                confirmEnabled,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NativeAdminKt`.INSTANCE.`getLambda$_1835776313$app_release`(),
                composer,
                805306368,
                506
            )
            // Ends the trace only if tracing is still in progress, pairing with the start above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
