/*
 * Outcomes of validateSignalSession: active, PIN needed, rejected, or retry later.
 */
package ru.fenbenex.nativeclient

enum class SignalSessionStatus { ACTIVE, PIN_REQUIRED, REJECTED, RETRY }
