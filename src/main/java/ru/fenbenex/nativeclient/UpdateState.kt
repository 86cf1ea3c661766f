/*
 * What the update overlay shows: release notes after an update, the release on offer, download
 * progress (0..100, null when no download runs), whether the checked file is ready to install, and
 * the last error. AppUpdates writes it and UpdatesOverlay reads it.
 */
package ru.fenbenex.nativeclient

data class UpdateState(
    val notes: String = "",
    val loading: Boolean = false,
    val error: String = "",
    val available: AppRelease? = null,
    val progress: Int? = null,
    val ready: Boolean = false,
)

/**
 * Notes are shown once after an update (not after a fresh install) to a version the user has not
 * seen yet; e.g. version 36, seen 35, updated gives true.
 */
internal fun shouldShowReleaseNotes(version: Int, seen: Int, updated: Boolean): Boolean = updated && seen < version
