/*
 * Immutable record of one app release: version code and name, download URL, SHA-256 string, byte
 * size and minimum SDK.
 */
package ru.fenbenex.nativeclient

import okhttp3.HttpUrl

data class AppRelease(
    val code: Int,
    val version: String,
    val url: HttpUrl,
    val sha256: String,
    val bytes: Long,
    val minSdk: Int,
)
