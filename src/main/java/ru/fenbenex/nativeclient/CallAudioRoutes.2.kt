/*
 * Chooses the id of the preferred call audio route.
 */
package ru.fenbenex.nativeclient

/**
 * Order is bluetooth, wired, then speaker for video or phone, then the first choice; an empty list
 * gives an empty string.
 */
internal fun preferredCallAudio(
    choices: List<CallAudioChoice>,
    video: Boolean
): String = choices.firstOrNull { it.kind == "bluetooth" }?.id
    ?: choices.firstOrNull { it.kind == "wired" }?.id
    ?: choices.firstOrNull { it.kind == if (video) "speaker" else "phone" }?.id
    ?: choices.firstOrNull()?.id.orEmpty()
