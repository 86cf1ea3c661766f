/*
 * The app's key-value store: plain private SharedPreferences, one string per key. put writes in the
 * background (apply) and a null value removes the key; putDurable writes synchronously (commit) for
 * queues that must survive a crash right after the call. deviceId is a random id created on first
 * use and kept for the life of the installation.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import java.util.UUID

class Vault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("eli_vault", Context.MODE_PRIVATE)

    operator fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    fun putDurable(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }

    /** Read from OkHttp threads as well; lazy is synchronized, so only one id is ever created. */
    val deviceId: String by lazy {
        get("device_id")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().also { putDurable("device_id", it) }
    }

    /** Interface language; the app's texts are Russian, so that is the default. */
    val language: String get() = get("language")?.takeIf { it.isNotBlank() } ?: "ru"
}
