/*
 * Reports a change of the system default network through `changed`, but only after the new network
 * has stayed default for 700 ms. Losing that network first cancels the report. Callback events are
 * relaunched on `scope`, where `network` and `pending` are read and written.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CallNetworkMonitor(
    context: Context,
    private val scope: CoroutineScope,
    private val changed: () -> Unit,
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Seeded with the current network, so a first onAvailable for that same network triggers no
     * report.
     */
    private var network: Network? = manager.activeNetwork
    private var pending: Job? = null
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(next: Network) {
            scope.launch {
                if (network == next) return@launch
                network = next
                pending?.cancel()
                // Debounce: report the switch only if the new network stays for a moment.
                pending = scope.launch {
                    delay(700)
                    changed()
                }
            }
        }

        override fun onLost(lost: Network) {
            scope.launch {
                // A loss of any other network is ignored, so a late loss of the old network keeps
                // the new one's report.
                if (network != lost) return@launch
                network = null
                pending?.cancel()
            }
        }
    }

    init {
        runCatching { manager.registerDefaultNetworkCallback(callback) }
    }
}
