/*
 * Sealed authentication states, so a when over them can cover every case; only NeedsLogin carries
 * data.
 */
package ch.inss.aimobile.data.repository

sealed class AuthState {
    object Idle : AuthState()

    object LoggedIn : AuthState()

    /**
     * The email is nullable, so handlers must cope with no address.
     */
    data class NeedsLogin(val email: String?) : AuthState()
}
