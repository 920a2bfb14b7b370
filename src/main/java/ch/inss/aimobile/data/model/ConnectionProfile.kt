package ch.inss.aimobile.data.model

/**
 * Saved connection profile for AI-Mobile Server.
 */
data class ConnectionProfile(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val token: String,
    val capabilities: List<String> = emptyList(),
    val method: String = "tcp",
    val lastUsed: Long = 0,
    val email: String? = null,
    val authMethod: String = "token",
    val tls: Boolean = false,
    val frontendUrl: String? = null
)
