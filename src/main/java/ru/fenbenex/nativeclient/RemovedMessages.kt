package ru.fenbenex.nativeclient

import org.json.JSONObject

// Идентификаторы удалённых сообщений текущего аккаунта; при смене аккаунта список очищается.
class RemovedMessages {
  private var owner: String? = null
  private val ids = mutableSetOf<String>()

  /**
   * Null is treated as an account too; switching to or from null also clears the set.
   */
  fun account(value: String?) {
    if (value != owner) {
      ids.clear()
      owner = value
    }
  }

  fun add(values: Collection<String>) {
    ids += values.filter { it.isNotBlank() }
  }

  /**
   * Messages without an id give an empty string, which is never stored, so they are kept.
   */
  fun filter(messages: List<JSONObject>) = messages.filter { it.optString("id") !in ids }
}
