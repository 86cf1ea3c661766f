/*
 * Hands out one shared DownloadStatus per key, creating it on first request and, once 128 are
 * held, first evicting the oldest idle entry.
 */
package ru.fenbenex.nativeclient

internal object DownloadsInProgress {
    private val entries = LinkedHashMap<String, DownloadStatus>()

    @Synchronized
    fun status(key: String, saved: Boolean): DownloadStatus =
        entries.getOrPut(key) {
            // At most one entry is evicted, and only one with no running transfer; if none
            // qualifies, the map grows past 128.
            if (entries.size >= 128) {
                entries.entries
                    .firstOrNull { !it.value.busy && it.value.transfer?.isActive != true }
                    ?.let { entries.remove(it.key) }
            }
            // A new status starts finished when saved is true.
            DownloadStatus().apply { finished = saved }
        }
}
