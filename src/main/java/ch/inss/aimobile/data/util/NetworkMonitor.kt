package ch.inss.aimobile.data.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Network connectivity monitor that publishes a live [StateFlow] of online/offline state.
 *
 * Registers a [ConnectivityManager.NetworkCallback] for
 * [NetworkCapabilities.NET_CAPABILITY_INTERNET] and listens for connect / disconnect
 * events. The initial state is snapshotted from the currently active network via
 * [ConnectivityManager.getNetworkCapabilities].
 */
class NetworkMonitor(context: Context) {

    /**
     * Must stay declared above _isOnline, because initializers run in order and currentlyOnline
     * reads this field.
     */
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager

    /**
     * Seeded from the active network so the value is meaningful before any callback arrives.
     */
    private val _isOnline = MutableStateFlow(currentlyOnline())

    /** Live online state — emits `true` when an internet-capable network is available. */
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    // Tracks networks that the OS considers to have internet connectivity.
    // onAvailable adds here; onLost removes here.
    // Because onLost(network) is only fired when a SPECIFIC network disconnects,
    // another network going away while WiFi is still active will NOT
    // cause a false offline event — WiFi remains in this set.
    private val availableNetworks =
        ConcurrentHashMap.newKeySet<Network>()

    private val callback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            availableNetworks.add(network)
            _isOnline.value = true
        }

        // Online afterwards when the set is non-empty or the active network reports INTERNET.
        override fun onLost(network: Network) {
            availableNetworks.remove(network)
            // If another internet-capable network is still in the set, stay online.
            // Otherwise re-check the active network.
            _isOnline.value = availableNetworks.isNotEmpty() || currentlyOnline()
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Only validated networks are added here; losing a capability never sets offline in
            // this callback.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) {
                availableNetworks.add(network)
                _isOnline.value = true
            }
        }
    }

    init {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The request asks only for INTERNET, so onAvailable fires for unvalidated networks too.
        connectivityManager.registerNetworkCallback(request, callback)
    }

    /** Synchronously reads the current connectivity state from the active network. */
    private fun currentlyOnline(): Boolean {
        // Checks INTERNET without VALIDATED, so a network behind a captive portal counts as
        // online.
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
