package ru.fenbenex.nativeclient

// Predicate used while recovering: passes the observed flag through unchanged.
internal fun recoverFlag(flag: Boolean) = flag
