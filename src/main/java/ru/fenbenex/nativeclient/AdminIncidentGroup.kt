package ru.fenbenex.nativeclient

import org.json.JSONObject

// Groups repeated admin incidents under one key with their count and first, last and received times.

data class AdminIncidentGroup(val key: String, val row: JSONObject, var count: Int, var first: Double, var last: Double, var received: Double)
