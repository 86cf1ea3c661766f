/*
 * Turns an update check into a no-argument callback bound to the given updates object.
 */
package ru.fenbenex.nativeclient

internal fun checkForUpdates(updates: AppUpdates): () -> Unit = updates::check
