/*
 * An IOException that keeps the failed operation's name and builds its message from it.
 */
package ru.fenbenex.nativeclient

import java.io.IOException

class ApiConnectionException(val operation: String, cause: IOException) : IOException(
    connectionErrorText(operation, cause),
    cause,
)
