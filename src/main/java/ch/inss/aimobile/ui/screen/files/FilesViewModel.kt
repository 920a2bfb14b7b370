/*
 * Holds the screen state for uploading files to the gateway and listing vector records, with each
 * value kept in a private MutableStateFlow and shown as a read-only StateFlow. uploadFile starts
 * an upload. If the vector-store toggle was on, it then polls the ingest status every two seconds,
 * up to 30 times. A collector started in init watches the repository's connection flow and cancels
 * the upload and polling jobs when the connection goes from connected to disconnected. The busy
 * flags for uploading and record loading reject repeat calls until the running coroutine finishes.
 */
package ch.inss.aimobile.ui.screen.files

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.data.model.VectorRecord
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ReconnectState
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class FilesViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * Passed straight through from the repository, so the screen shows the same reconnect progress
     * the repository reports.
     */
    val reconnectState: StateFlow<ReconnectState> = gatewayRepository.reconnectState

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    private val _isLoadingRecords = MutableStateFlow(false)
    val isLoadingRecords: StateFlow<Boolean> = _isLoadingRecords.asStateFlow()

    private val _records = MutableStateFlow<List<VectorRecord>>(emptyList())
    val records: StateFlow<List<VectorRecord>> = _records.asStateFlow()

    private val _uploadResult = MutableStateFlow<String?>(null)
    val uploadResult: StateFlow<String?> = _uploadResult.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _toVectorStore = MutableStateFlow(false)
    val toVectorStore: StateFlow<Boolean> = _toVectorStore.asStateFlow()

    private val _ingestStatus = MutableStateFlow<String?>(null)
    val ingestStatus: StateFlow<String?> = _ingestStatus.asStateFlow()

    /**
     * These handles let cancelInFlightJobs, or a newer poll, cancel a running coroutine.
     */
    private var ingestPollJob: Job? = null
    private var uploadJob: Job? = null

    init {
        viewModelScope.launch {
            // This is seeded with the current value, so the StateFlow's first replayed emission
            // never cancels anything; only a true-to-false change does.
            var wasConnected = gatewayRepository.connected.value
            gatewayRepository.connected.collect { isConnected ->
                if (wasConnected && !isConnected) {
                    cancelInFlightJobs()
                }
                wasConnected = isConnected
            }
        }
    }

    fun retryConnect() {
        gatewayRepository.retryConnect()
    }

    /**
     * Resets isUploading because a cancelled upload coroutine never reaches the line that clears
     * it. Existing upload results and errors are left unchanged.
     */
    fun cancelInFlightJobs() {
        uploadJob?.cancel()
        uploadJob = null
        ingestPollJob?.cancel()
        ingestPollJob = null
        if (_isUploading.value) {
            _isUploading.value = false
        }
        _ingestStatus.value = null
    }

    fun toggleVectorStore() {
        _toVectorStore.value = !_toVectorStore.value
    }

    fun clearError() {
        _error.value = null
    }

    fun clearUploadResult() {
        _uploadResult.value = null
    }

    fun uploadFile(filename: String, data: ByteArray) {
        if (_isUploading.value) return  // guard against duplicate uploads

        // The flag is set before launching, so a second call made before the coroutine starts is
        // already rejected by the check above.
        _isUploading.value = true
        _error.value = null

        uploadJob = viewModelScope.launch {
            // toVectorStore is read once, so the polling decision matches how the file was uploaded.
            val toVectorStore = _toVectorStore.value
            gatewayRepository.uploadFile(filename, data, toVectorStore)
                .onSuccess { result: String ->
                    _uploadResult.value = context.getString(ch.inss.aimobile.R.string.result_uploaded, result)
                    if (toVectorStore) {
                        // Polling runs in its own job, so isUploading is cleared right after this
                        // rather than after ingestion finishes. The filename serves as the
                        // document id.
                        pollIngestStatus(filename)
                    }
                }
                .onFailure { error: Throwable ->
                    _error.value = error.message ?: "Upload failed"
                }
            _isUploading.value = false
        }
    }

    /**
     * The poll waits 2 s before each query, so the first check comes 2 s after the upload. At most
     * 30 checks run, about 60 s in total. Starting a new poll cancels the previous one.
     */
    private fun pollIngestStatus(documentId: String) {
        ingestPollJob?.cancel()
        ingestPollJob = viewModelScope.launch {
            _ingestStatus.value = "Ingesting..."
            var attempts = 0
            while (isActive && attempts < 30) {
                delay(2000)
                gatewayRepository.ingestStatus(documentId)
                    .onSuccess { status: String ->
                        _ingestStatus.value = status
                        // A matching status such as "Ingest completed" ends the job and stays on
                        // screen. A failed request instead clears the status and stops.
                        if (status.contains("COMPLETED", ignoreCase = true) ||
                            status.contains("FAILED", ignoreCase = true)
                        ) return@launch
                    }
                    .onFailure { _: Throwable ->
                        _ingestStatus.value = null
                        return@launch
                    }
                attempts++
            }
            // This is reached after 30 statuses that never matched, and it clears the indicator.
            _ingestStatus.value = null
        }
    }

    fun loadRecords() {
        if (_isLoadingRecords.value) return  // guard against duplicate loads
        _isLoadingRecords.value = true
        _error.value = null
        // Unlike the upload, this job is not stored, so cancelInFlightJobs does not stop it.
        viewModelScope.launch {
            gatewayRepository.listRecords()
                .onSuccess { json: String ->
                    try {
                        // A parse exception becomes an error message here, and the previously
                        // loaded list is kept.
                        _records.value = VectorRecord.parseList(json)
                    } catch (e: Exception) {
                        _error.value = context.getString(ch.inss.aimobile.R.string.error_parse_records_failed, e.message ?: "")
                    }
                }
                .onFailure { error: Throwable ->
                    _error.value = error.message ?: "Failed to load records"
                }
            // The flag is cleared after either outcome, so the next loadRecords call is accepted.
            _isLoadingRecords.value = false
        }
    }
}
