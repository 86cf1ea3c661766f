package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

// Small state setters and getters used by the chat screen, the message bubble and the dialogs.
private fun chatAppLambda77(state: MutableState<String>, s: String) {
    state.value = s
}

private fun chatAppLambda80(state: MutableState<String>, s: String) {
    state.value = s
}

private fun chatAppLambda89(state: MutableState<String>, s: String) {
    state.value = s
}

private fun chatAppLambda98(state: MutableState<JSONObject?>, obj: JSONObject?) {
    state.value = obj
}

/**
 * Reading value inside composition records the read, so the caller recomposes when this state
 * changes.
 */
private fun chatAppLambda100(state: State<Boolean>): Boolean {
    return state.value
}

private fun chatAppLambda99(state: State<Int>): Int {
    return state.value
}

private fun messageBubbleLambda189(state: State<AppState>): AppState {
    return state.value
}

/**
 * Null is accepted, which clears the stored pair.
 */
private fun messageBubbleLambda197(state: MutableState<Pair<Float, Float>?>, pair: Pair<Float, Float>?) {
    state.value = pair
}

private fun contactDialogLambda208(state: MutableState<String>, s: String) {
    state.value = s
}

private fun searchDialogLambda217(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The same holds for the list: only a new list assigned here triggers recomposition.
 */
private fun searchDialogLambda220(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

private fun searchDialogLambda223(state: MutableState<String>, s: String) {
    state.value = s
}

private fun searchDialogLambda227(state: State<AppState>): AppState {
    return state.value
}

private fun groupDialogLambda232(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Replaces the whole set. Compose sees only the assignment to value, so edits made inside a set
 * already stored would not notify readers.
 */
private fun groupDialogLambda235(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

internal fun pollDialogLambda239(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun pollDialogLambda242(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Null is accepted, which clears the stored renderer.
 */
private fun videoSurfaceLambda257(state: MutableState<SurfaceViewRenderer?>, renderer: SurfaceViewRenderer?) {
    state.value = renderer
}
