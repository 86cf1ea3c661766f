/*
 * An error carrying a numeric status, a message and an optional operation label.
 */
package ru.fenbenex.nativeclient

class ApiException(val status: Int, message: String, val operation: String = "") : Exception(message)
