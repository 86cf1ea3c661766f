package ru.fenbenex.nativeclient

import org.json.JSONObject

/** Group-call UI model. */
data class GroupCallState(
    val id: String = "",
    val groupId: String = "",
    val name: String = "",
    val video: Boolean = false,
    val active: Boolean = false,
    val invite: Boolean = false,
    val muted: Boolean = false,
    val camera: Boolean = true,
    val members: List<JSONObject> = emptyList(),
    val status: String = "",
    val revision: Int = 0,
    val callerName: String = "",
    val callerId: String = "",
    val connected: Set<String> = emptySet(),
    val recovering: Set<String> = emptySet(),
    val frontCamera: Boolean = true,
    val speaking: Set<String> = emptySet(),
    val volumes: Map<String, Float> = emptyMap(),
    val screenOn: Boolean = false,
)
