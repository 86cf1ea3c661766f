/*
 * Keeps the intercom options in the vault and exposes them as a StateFlow. Each setter writes the
 * vault first and then updates the flow.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class IntercomSettings(private val vault: Vault) {
    /**
     * Only a stored "true" turns intercom on, and only a stored "false" turns sounds off, so
     * missing keys give the defaults.
     */
    private val mutable = MutableStateFlow(IntercomOptions(vault.get("intercom_mode") == "true", vault.get("group_call_sounds") != "false"))
    val state: StateFlow<IntercomOptions> = mutable.asStateFlow()

    fun enabled(value: Boolean) {
        vault.put("intercom_mode", value.toString()); mutable.value = mutable.value.copy(enabled = value)
    }

    fun sounds(value: Boolean) {
        vault.put("group_call_sounds", value.toString()); mutable.value = mutable.value.copy(sounds = value)
    }
}
