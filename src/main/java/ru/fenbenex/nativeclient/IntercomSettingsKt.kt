/*
 * Rewrites call SDP for intercom mode and sets call recovery timing.
 */
@file:JvmName("IntercomSettingsKt")

package ru.fenbenex.nativeclient

// Forces mono, FEC, DTX and a 24 kbit/s cap on the Opus codec's fmtp line, adding the line if missing.
fun intercomSdp(sdp: String): String {
    // Only the first opus/48000 rtpmap is used; without one the SDP comes back unchanged.
    val match = Regex("""(?m)^a=rtpmap:(\d+) opus/48000[^\r\n]*""", RegexOption.IGNORE_CASE).find(sdp)
        ?: return sdp
    val id = match.groupValues[1]
    val required = linkedMapOf(
        "useinbandfec" to "1", "usedtx" to "1",
        "maxaveragebitrate" to "24000", "stereo" to "0", "sprop-stereo" to "0",
    )
    // Existing fmtp parameters keep their order, and entries without "=" are dropped; required
    // keys then override matching entries or are appended.
    val parameters = Regex("""(?m)^a=fmtp:$id ([^\r\n]*)""").find(sdp)?.groupValues?.get(1).orEmpty()
        .split(";").mapNotNull {
            it.trim().split("=", limit = 2).takeIf { pair -> pair.size == 2 }?.let { (key, value) ->
                key to value }
        }.toMap(linkedMapOf())
    required.forEach { (key, value) -> parameters[key] = value }
    val line = "a=fmtp:$id " + parameters.entries.joinToString(";") { "${it.key}=${it.value}" }
    val pattern = Regex("""(?m)^a=fmtp:$id ([^\r\n]*)""")
    // Without an fmtp line, one is inserted after the opus rtpmap line using the same line ending;
    // an rtpmap with no trailing newline gets nothing.
    return if (pattern.containsMatchIn(sdp)) sdp.replace(pattern, line) else
        sdp.replace(Regex("""(?m)^(a=rtpmap:$id [^\r\n]*)(\r?\n)""")) {
            it.groupValues[1] + it.groupValues[2] + line + it.groupValues[2]
        }
}

/**
 * The first retry waits 1.2 s and each later one 5 s; intercom calls may keep recovering for 5
 * minutes instead of 1.
 */
fun callRecoveryDelay(attempt: Int): Long = if (attempt == 0) 1_200L else 5_000L
fun callRecoveryLimit(intercom: Boolean): Long = if (intercom) 300_000L else 60_000L
