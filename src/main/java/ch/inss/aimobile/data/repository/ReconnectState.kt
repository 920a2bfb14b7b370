package ch.inss.aimobile.data.repository

/**
 * Tracks the overall reconnection lifecycle.
 */
sealed class ReconnectState {
    /** No reconnect in progress. */
    object Idle : ReconnectState()

    /** Actively attempting to reconnect; [attempt] is the current attempt number. */
    data class Reconnecting(val attempt: Int) : ReconnectState()

    /** Reconnecting failed. */
    object Failed : ReconnectState()

    /** Waiting for a network to become available. */
    object WaitingForNetwork : ReconnectState()
}
