package ru.fenbenex.nativeclient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/** In-memory UI state for an operation that may still be running. */
internal class DownloadStatus {
    var busy by mutableStateOf(false)
    var progress by mutableFloatStateOf(0f)
    var error by mutableStateOf("")
    var finished by mutableStateOf(false)
    /**
     * Plain field, not Compose state, so assigning a job triggers no recomposition.
     */
    var transfer: Job? = null
}
