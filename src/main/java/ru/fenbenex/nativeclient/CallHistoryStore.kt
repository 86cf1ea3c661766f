/*
 * Keeps a call journal for each owner as a JSON array, read and written through the injected get
 * and put under "calls:" plus the owner. Each change reads the list, rewrites it through save and
 * increments revision. The synchronized methods run one read-modify-write cycle at a time, and
 * save keeps only the 500 newest records.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/**
 * Also serves as the end time given to records that time out, so a record with started=1000 gets
 * ended=76000.
 */
private const val ASSUMED_CALL_END_MS = 75_000L

class CallHistoryStore(
    private val get: (String) -> String?,
    private val put: (String, String) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Increases only after a successful put; it does not change for a blank owner or when put
     * throws.
     */
    val revision = MutableStateFlow(0L)

    @Synchronized
    fun list(owner: String): List<CallRecord> = runCatching {
        // A missing key reads as an empty array, and one record without id, peer or started
        // empties the whole result through runCatching.
        JSONArray(get("calls:$owner") ?: "[]").objects().map { json ->
            CallRecord(
                id = json.getString("id"),
                peer = json.getString("peer"),
                name = json.optString("name"),
                video = json.optBoolean("video"),
                outgoing = json.optBoolean("outgoing"),
                started = json.getLong("started"),
                answered = json.optLong("answered"),
                ended = json.optLong("ended"),
                outcome = json.optString("outcome", "ringing"),
            )
        }.map { record ->
            // A record still open (never answered, never ended) past the assumed
            // longest ring is closed: outgoing calls as "outgoing", incoming as "missed".
            if (record.ended == 0L && record.answered == 0L && now() - record.started > ASSUMED_CALL_END_MS) {
                record.copy(
                    ended = record.started + ASSUMED_CALL_END_MS,
                    outcome = if (record.outgoing) "outgoing" else "missed",
                )
            } else {
                record
            }
        }
    }.getOrDefault(emptyList())

    @Synchronized
    private fun save(owner: String, records: List<CallRecord>) {
        // Blank owners are never written, so start, answer and finish do nothing for them.
        if (owner.isBlank()) return

        runCatching {
            put(
                "calls:$owner",
                JSONArray(records.sortedByDescending { item -> item.started }.take(500).map { item -> item.json() }).toString(),
            )
            revision.value += 1
        }
    }

    @Synchronized
    fun start(owner: String, record: CallRecord) {
        if (owner.isBlank() || record.id.isBlank()) return

        val records = list(owner)
        // A duplicate id is ignored, so the first record's times stay.
        if (records.any { item -> item.id == record.id }) return

        save(owner, records + record)
    }

    /** The moment the journal was last cleared, or 0 if it never was. */
    fun clearedAt(owner: String): Long = get("calls-cleared:$owner")?.toLongOrNull() ?: 0L

    @Synchronized
    fun clear(owner: String) {
        if (owner.isBlank()) return
        // The clear time is stored before the list is emptied.
        put("calls-cleared:$owner", now().toString())
        save(owner, emptyList())
    }

    @Synchronized
    fun rekey(owner: String, old: String, id: String) {
        val records = list(owner)
        // Any record that already has the new id is dropped, so the renamed record replaces it
        // rather than duplicating it.
        if (old == id || records.none { item -> item.id == old }) return
        save(owner, records.filterNot { item -> item.id == id }.map { item -> if (item.id == old) item.copy(id = id) else item })
    }

    @Synchronized
    fun answer(owner: String, id: String) {
        save(
            owner,
            list(owner).map { item ->
                if (item.id == id && item.answered == 0L && item.ended == 0L) {
                    // Only a ringing call can be answered; ended or already answered records stay
                    // as they are.
                    item.copy(answered = now())
                } else {
                    item
                }
            },
        )
    }

    @Synchronized
    fun finish(owner: String, id: String, outcome: String) {
        save(
            owner,
            list(owner).map { item ->
                if (item.id != id || item.ended != 0L) {
                    item
                } else {
                    // An answered call ends as "completed" whatever outcome is passed, and a
                    // second finish keeps the first end time.
                    item.copy(
                        ended = now(),
                        outcome = if (item.answered > 0) "completed" else outcome,
                    )
                }
            },
        )
    }

}
