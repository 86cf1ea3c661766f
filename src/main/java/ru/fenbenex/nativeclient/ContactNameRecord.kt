/*
 * Pairs a profile name with an alias; ContactNameDirectory.name prefers a non-blank alias.
 */
package ru.fenbenex.nativeclient

data class ContactNameRecord(val profile: String, val alias: String)
