package ru.fenbenex.nativeclient

/**
 * Hands the finished download to its destination.
 */
private fun completeDownload(destination: DownloadDestination, application: EliApplication) {
  destination.complete(application)
}
