/*
 * Runs one admin test and records its JSON result under the test name.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun runAdminTest(test: String, model: EliModel, results: MutableState<Map<String, JSONObject>>) {
    // The "network" test runs in the client; every other test is run by the server.
    val result = if (test == "network") nativeNetworkTest(model) else {
        val response = model.api.request("/api/admin/tests/run", json("test" to test))
        response.optJSONObject("result") ?: JSONObject()
    }
    // Builds a new map, so state observers see the change; rerunning a test replaces its entry.
    results.value = results.value + (test to result)
}
