/*
 * Keeps the records that match the filter keyword, then sorts them by the order keyword; an
 * unknown filter keeps every record and an unknown order puts the newest first.
 */
package ru.fenbenex.nativeclient

/**
 * With "name", names compare ignoring case, and calls with the same name put the later call first.
 */
fun sortedCallHistory(
    records: List<CallRecord>,
    filter: String = "all",
    order: String = "newest",
): List<CallRecord> =
    records
        .filter { record ->
            when (filter) {
                "missed" -> record.missed
                "incoming" -> !record.outgoing
                "outgoing" -> record.outgoing
                else -> true
            }
        }
        .let { filtered ->
            when (order) {
                "oldest" -> filtered.sortedBy(CallRecord::started)
                "name" ->
                    filtered.sortedWith(
                        compareBy<CallRecord> { it.name.lowercase() }
                            .thenByDescending { it.started },
                    )

                else -> filtered.sortedByDescending(CallRecord::started)
            }
        }
