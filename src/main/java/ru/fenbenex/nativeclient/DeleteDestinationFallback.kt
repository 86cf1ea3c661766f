/*
 * Skips a null destination, otherwise deletes it, wrapping failures in a Result.
 */
package ru.fenbenex.nativeclient

private fun deleteDestinationFallback(destination: DownloadDestination?, application: EliApplication) = runCatching {
  destination?.delete(application)
}
