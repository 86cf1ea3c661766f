/*
 * Sends one admin action for a user, then reloads that user and the wider admin data. The path and
 * HTTP method come from kind. Afterwards the pending action is cleared, the selection is replaced
 * with fresh detail, and adminDialogRefresh reloads everything else.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import kotlin.Pair
import org.json.JSONObject

internal suspend fun adminDialogUserAction(
  user: JSONObject,
  model: EliModel,
  kind: String,
  body: JSONObject,
  action: MutableState<Pair<String, JSONObject>?>,
  selected: MutableState<JSONObject?>,
  status: MutableState<JSONObject>,
  tab: MutableState<String>,
  overview: MutableState<JSONObject>,
  metrics: MutableState<JSONObject>,
  query: MutableState<String>,
  users: MutableState<List<JSONObject>>,
  errors: MutableState<List<JSONObject>>,
) {
  val api = model.api
  // Both role changes share one endpoint; delete targets the user resource itself.
  val path = "/api/admin/users/${user.optString("id")}" + when (kind) {
    "delete" -> ""
    "role-admin", "role-user" -> "/role"
    else -> "/$kind"
  }
  val method = if (kind == "delete") "DELETE" else "POST"
  api.request(path, body, method)
  action.value = null
  // After a delete there is no user to fetch, so the selection becomes null.
  val detail = if (kind == "delete") null else {
    api.request("/api/admin/users/${user.optString("id")}").getJSONObject("user")
  }
  selected.value = detail
  adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
}
