/*
 * Two flags shared by reference with VideoRecorderDisposable, which sets disposed and reads
 * accepted.
 */
package ru.fenbenex.nativeclient

internal class VideoRecordingLifetime {
  var accepted = false
  var disposed = false
}
