/*
 * Fetches the signed-in account from /auth/me and returns the response.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal suspend fun EliModel.refreshMe():
    JSONObject =
    api.request("/auth/me")
