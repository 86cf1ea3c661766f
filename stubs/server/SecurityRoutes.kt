// Stand-in for the Eli server: the account's passkeys. They are added from the web client, which the
// stand-in does not have, so a test adds them with addPasskey; the app lists and removes them.
package eli.stub

import java.util.WeakHashMap
import org.json.JSONObject

/** Passkeys per account id, kept with the current Db so that StubServer.reset() forgets them. */
private val passkeyStore = WeakHashMap<Db, MutableMap<String, MutableList<JSONObject>>>()
private fun passkeys(userId: String): MutableList<JSONObject> = passkeyStore.getOrPut(db) { mutableMapOf() }.getOrPut(userId) { mutableListOf() }

/** Adds a passkey named name to the account with this e-mail, as the web client would; returns its id. */
fun addPasskey(email: String, name: String): String = synchronized(lock) {
    val a = db.accounts.values.first { it.email.equals(email, true) }
    hex(8).also { passkeys(a.id) += obj("id" to it, "name" to name, "created_at" to nowS()) }
}

fun securityRoutes() {
    route("GET", "/auth/passkeys") { c -> obj("passkeys" to arr(passkeys(c.me.id))) }
    route("POST", "/auth/passkeys/{id}/remove") { c ->
        if (!passkeys(c.me.id).removeIf { it.optString("id") == c.p("id") }) throw Fail(404, "Ключ доступа не найден.")
        ok()
    }
}
