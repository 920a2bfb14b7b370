package ch.inss.aimobile.ui.screen.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ReconnectState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONArray

/**
 * Exposes gateway and chat-history state to the home screen and polls health while connected.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository,
    chatHistoryRepository: ChatHistoryRepository
) : ViewModel() {

    companion object {
        private const val TAG = "HomeViewModel"
        private const val HEALTH_CHECK_INTERVAL_MS = 30_000L
    }

    val connectionState: StateFlow<ConnectionState> = gatewayRepository.connectionState

    val reconnectState: StateFlow<ReconnectState> = gatewayRepository.reconnectState

    private val _healthStatus = MutableStateFlow(HealthStatus())
    val healthStatus: StateFlow<HealthStatus> = _healthStatus.asStateFlow()

    val caps: StateFlow<List<String>> = gatewayRepository.caps

    /** Transport label reported by the gateway. */
    val transportLabel: StateFlow<String?> = gatewayRepository.transportLabel

    /**
     * Counts entries per mode, e.g. modes [chat, chat, image] give {chat=2, image=1}. Upstream
     * collection stays alive 5 s after the last subscriber leaves.
     */
    val chatModeCount: StateFlow<Map<String, Int>> = chatHistoryRepository.entries
        .map { entries -> entries.groupBy { it.mode }.mapValues { it.value.size } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Non-null while a device-logout retry is pending. */
    val pendingLogoutRetry: StateFlow<String?> = gatewayRepository.pendingLogoutRetry

    /** Clock skew in ms reported by the gateway. */
    val clockSkewMs: StateFlow<Long?> = gatewayRepository.clockSkewMs

    /** Current session login state. */
    val isLoggedIn: StateFlow<Boolean> = gatewayRepository.isLoggedIn

    private var healthJob: Job? = null

    init {
        // React to connection state changes — start polling on connect,
        // stop polling and reset health status on disconnect.
        viewModelScope.launch {
            // StateFlow replays its current value, so polling starts right away if already
            // connected. The collector lives as long as viewModelScope.
            gatewayRepository.connectionState.collect { state ->
                if (state == ConnectionState.CONNECTED) {
                    startHealthPolling()
                } else {
                    stopHealthPolling()
                    // Reset health status when disconnected
                    _healthStatus.value = HealthStatus()
                }
            }
        }
    }

    fun retryConnect() = gatewayRepository.retryConnect()

    fun acknowledgeClockSkew() = gatewayRepository.acknowledgeClockSkew()

    fun startHealthPolling() {
        Log.d(TAG, "startHealthPolling() called")
        // Cancels any earlier loop so repeated calls never leave two loops polling at once.
        healthJob?.cancel()
        healthJob = viewModelScope.launch {
            Log.d(TAG, "Health polling coroutine started, waiting 500ms...")
            delay(500)
            Log.d(TAG, "Starting health checks loop")
            while (isActive) {
                // Stop polling entirely once the connection has gone idle
                if (gatewayRepository.isConnectionIdle()) {
                    Log.d(TAG, "Connection idle — stopping health polling")
                    // After this break polling stays off until connectionState emits CONNECTED
                    // again, which a StateFlow does only after a change to another state.
                    _healthStatus.value = HealthStatus(idle = true)
                    break
                }
                checkHealth()
                delay(HEALTH_CHECK_INTERVAL_MS) // poll every 30s while connected and active
            }
            Log.d(TAG, "Health polling loop ended")
        }
    }

    fun stopHealthPolling() {
        Log.d(TAG, "stopHealthPolling() called")
        healthJob?.cancel()
    }

    fun disconnect() {
        Log.d(TAG, "disconnect() called")
        stopHealthPolling()
        gatewayRepository.disconnect()
    }

    /** Dismisses the pending logout retry without retrying. */
    fun dismissPendingLogoutRetry() {
        gatewayRepository.consumePendingLogoutRetry()
    }

    /**
     * Triggers a full/everywhere logout attempt, then clears the pending retry,
     * disconnects the gateway and calls [onDone] on success or failure.
     */
    fun signOutEverywhereRetry(onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                gatewayRepository.logout(everywhere = true)
            } finally {
                // In finally so the retry is cleared, the gateway disconnected and onDone called
                // even when logout throws.
                gatewayRepository.consumePendingLogoutRetry()
                gatewayRepository.disconnect()
                onDone()
            }
        }
    }

    private suspend fun checkHealth() {
        // Skip health checks while a stream is active
        if (gatewayRepository.isStreaming.value) {
            Log.d(TAG, "checkHealth() skipped — active stream in progress")
            return
        }
        Log.d(TAG, "checkHealth() called, caps=${gatewayRepository.caps.value}")
        // Check backend health
        val backendResult = try {
            // Only the timeout is caught and turned into a failure, so a cancel of the polling job
            // still propagates and ends the loop instead of being reported as unhealthy.
            withTimeout(10_000) { gatewayRepository.health() }
        } catch (e: TimeoutCancellationException) {
            Log.w(TAG, "Backend health timed out")
            Result.failure(Exception("Timeout"))
        }
        val backendRaw = backendResult.getOrNull()
        // A successful call still counts as down when its body fails the JSON status check.
        val backendIsUp = backendResult.isSuccess && isHealthResponseOk(backendRaw)
        Log.d(TAG, "Backend health: ${if (backendIsUp) "OK" else "FAIL: ${backendRaw ?: backendResult.exceptionOrNull()?.message}"}")
        // Immediately show chat service result — don't block on image check
        _healthStatus.value = _healthStatus.value.copy(
            backend = backendRaw ?: backendResult.exceptionOrNull()?.message,
            backendOk = backendIsUp
        )

        // Check image health only if the gateway reports the "image" capability
        if (!gatewayRepository.caps.value.contains("image")) {
            Log.d(TAG, "Skipping image health: 'image' capability not present in ${gatewayRepository.caps.value}")
            return
        }
        Log.d(TAG, "Checking image health...")
        val imgResult = try {
            withTimeout(10_000) { gatewayRepository.imgHealth() }
        } catch (e: TimeoutCancellationException) {
            Log.w(TAG, "Image health timed out")
            Result.failure(Exception("Timeout"))
        }
        val imgRaw = imgResult.getOrNull()
        val imgIsUp = imgResult.isSuccess && isHealthResponseOk(imgRaw)
        Log.d(TAG, "Image health: ${if (imgIsUp) "OK" else "FAIL: ${imgRaw ?: imgResult.exceptionOrNull()?.message}"}")
        // Preserve backend values already set above
        _healthStatus.value = _healthStatus.value.copy(
            image = imgRaw ?: imgResult.exceptionOrNull()?.message,
            imageOk = imgIsUp
        )
    }

    /**
     * Parses a JSON array health response from the backend and checks the status of its first entry.
     *
     * - Returns false (unhealthy) if the response is null, unparseable or empty, or the status is blank or starts with "Error:"
     * - Returns true (healthy) otherwise
     */
    private fun isHealthResponseOk(json: String?): Boolean {
        if (json == null) return false
        return try {
            val arr = JSONArray(json)
            if (arr.length() == 0) return false
            // A missing status defaults to blank and so counts as unhealthy. [{"status":"ok"}]
            // gives true, [{"status":"Error: db"}] gives false, and a first entry that is not an
            // object throws and gives false.
            val status = arr.getJSONObject(0).optString("status", "")
            // Blank statuses and statuses starting with "Error:" are unhealthy
            status.isNotBlank() && !status.startsWith("Error:")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse health response JSON: ${e.message}")
            false
        }
    }
}
