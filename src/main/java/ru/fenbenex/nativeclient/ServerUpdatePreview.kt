/*
 * Immutable value summarising an upload: release, notes, file count, size and SHA-256 hash.
 */
package ru.fenbenex.nativeclient

data class ServerUpdatePreview(
    val upload: String,
    val release: String,
    val notes: String,
    val files: Int,
    val size: Long,
    val sha256: String
)
