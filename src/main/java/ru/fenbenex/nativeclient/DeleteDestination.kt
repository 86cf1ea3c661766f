/*
 * Deletes a non-null destination, catching any exception into the returned Result.
 */
package ru.fenbenex.nativeclient

private fun deleteDestination(destination: DownloadDestination?, application: EliApplication) = runCatching {
  destination?.delete(application)
}
