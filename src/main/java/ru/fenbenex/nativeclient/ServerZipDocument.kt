/*
 * Holds a chosen ZIP's uri, name, byte size and persisted flag.
 */
package ru.fenbenex.nativeclient

import android.net.Uri

internal data class ServerZipDocument(
    val uri: Uri,
    val name: String,
    val size: Long,
    val persisted: Boolean
)
