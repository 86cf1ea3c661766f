/*
 * Finishes a download by calling the destination's complete with the application.
 */
package ru.fenbenex.nativeclient

internal fun completeDownload(destination: DownloadDestination, application: EliApplication) {
  destination.complete(application)
}
