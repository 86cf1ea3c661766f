/*
 * Exposes the busy, progress, error, finished and transfer of a DownloadStatus through delegated
 * properties, so reads and writes go straight to that status, alongside cancel, launch and open
 * callbacks that default to no-ops.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.Job

class MediaExport(
    private val status: DownloadStatus = DownloadStatus(),
) {
    var busy by status::busy
    var progress by status::progress
    var error by status::error
    var finished by status::finished
    var transfer by status::transfer
    var cancel: () -> Unit = {}
    var launch: () -> Unit = {}
    var open: () -> Unit = {}
}
