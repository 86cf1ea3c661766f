/*
 * Describes a local file queued to send, plus its upload result JSON if set.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

data class PendingAttachment(
    val id: String,
    val uri: String,
    val name: String,
    val mime: String,
    val size: Long,
    val uploaded: JSONObject? = null,
)
