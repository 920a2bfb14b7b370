package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorCode

class GatewayRepository {

    internal data class AuthInfo(
        val caps: List<String>,
        val scope: String?,
        val email: String? = null,
        val refreshToken: String? = null,
        val frontendUrl: String? = null
    )

    private data class SessionState(val date: String, val counter: Int)

    companion object {
        /**
         * Derives a user-friendly error message based on [ErrorCode] and contextual hints in [rawMessage].
         *
         * @param code The [ErrorCode] received from the gateway.
         * @param rawMessage The human-readable error string provided by the gateway.
         * @return A user-facing error string.
         */
        fun friendlyMessage(code: ErrorCode, rawMessage: String): String = when (code) {
            ErrorCode.LOGIN_REQUIRED -> "Session expired. Please log in again."
            ErrorCode.AUTH_FAILED -> when {
                // Case-sensitive match. Any other auth failure text is reported as a permission
                // problem.
                rawMessage.contains("login failed") -> "Invalid email or password."
                else -> "You don't have permission for this operation."
            }
            ErrorCode.BACKEND_UNREACHABLE -> when {
                // Checks run top to bottom and match case-sensitively. A message containing both
                // "connection refused" and "timeout" gets the refused wording.
                rawMessage.contains("connection refused") ->
                    "Backend server is not running. Please ensure the server is started."
                rawMessage.contains("no such host") ->
                    "Backend server address could not be resolved. Check gateway configuration."
                rawMessage.contains("timeout") || rawMessage.contains("deadline") ->
                    "Backend server is not responding. It may be overloaded or starting up."
                rawMessage.contains("health check") ->
                    "Backend server is currently unavailable. The gateway will reconnect automatically."
                else ->
                    "Cannot reach the backend server. Check that the server is running."
            }
            ErrorCode.RATE_LIMITED -> "Too many requests. Please wait and try again."
            ErrorCode.SERVER_BUSY -> "Server is busy. Please try again."
            ErrorCode.CONNECTION_LIMIT -> "Connection limit reached. Disconnect another device."
            ErrorCode.BACKEND_ERROR -> {
                // Takes the first "HTTP " followed by three digits, so "HTTP 503 Service
                // Unavailable" appends " (503)"; with no such match no suffix is added.
                val httpCode = Regex("HTTP (\\d{3})").find(rawMessage)?.groupValues?.get(1)
                when {
                    // The prefix test is separate from the regex, so "HTTP 5" text still gets the
                    // server-error wording even when no code is appended.
                    rawMessage.contains("HTTP 5") ->
                        "Server error. Please try again later." + (httpCode?.let { " ($it)" } ?: "")
                    rawMessage.contains("HTTP 4") ->
                        "Request failed." + (httpCode?.let { " ($it)" } ?: "")
                    else ->
                        "Request failed. Please try again." + (httpCode?.let { " ($it)" } ?: "")
                }
            }
            else -> rawMessage
        }
    }

}
