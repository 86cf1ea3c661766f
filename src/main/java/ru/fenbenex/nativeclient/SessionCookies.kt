/*
 * Keeps the HTTP client's cookies in memory and mirrors them to the vault as a JSON array of
 * cookie strings under "cookies", reloading them on construction. Every public access is
 * synchronized on the instance.
 */
package ru.fenbenex.nativeclient

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray

internal class SessionCookies(private val vault: Vault) : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    init {
        runCatching {
            JSONArray(vault.get("cookies") ?: "[]").let {
                // Entries are parsed against the API host's URL, since a host-only cookie is saved
                // without its domain; unparseable entries are skipped, and malformed JSON leaves
                // the jar empty.
                for (i in 0 until it.length()) Cookie.parse("https://chat.example/".toHttpUrl(), it.getString(i))?.let(cookies::add)
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
        for (cookie in newCookies) {
            cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            // A cookie replaces any stored cookie with the same name, domain and path; an already
            // expired cookie only deletes its match.
            if (cookie.expiresAt > System.currentTimeMillis()) cookies.add(cookie)
        }
        vault.put("cookies", JSONArray(cookies.map(Cookie::toString)).toString())
    }

    /**
     * Expired cookies are filtered out here, but they stay stored until they are replaced, removed
     * or cleared.
     */
    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies
        .filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }

    @Synchronized
    fun remove(name: String) {
        // Drops the name on every domain and path.
        cookies.removeAll { it.name == name }
        vault.put("cookies", JSONArray(cookies.map(Cookie::toString)).toString())
    }

    @Synchronized
    fun header(url: HttpUrl): String = loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" }

    @Synchronized
    fun clear() {
        cookies.clear()
        vault.put("cookies", null)
    }
}
