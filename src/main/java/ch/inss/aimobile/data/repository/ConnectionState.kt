/*
 * Enumerates four connection states; ERROR is a separate value alongside the three connection
 * stages.
 */
package ch.inss.aimobile.data.repository

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
