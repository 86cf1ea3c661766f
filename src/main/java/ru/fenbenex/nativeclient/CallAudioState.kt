/*
 * Holds the audio route choices, the selected id, the automatic flag and a problem text.
 */
package ru.fenbenex.nativeclient

internal data class CallAudioState(
    val choices: List<CallAudioChoice> = emptyList(),
    val selected: String = "",
    val automatic: Boolean = true,
    val problem: String = ""
)
