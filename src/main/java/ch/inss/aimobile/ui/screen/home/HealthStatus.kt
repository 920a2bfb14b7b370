/*
 * Immutable snapshot of two optional status texts plus flags, all defaulting to null or false.
 */
package ch.inss.aimobile.ui.screen.home

data class HealthStatus(
    val backend: String? = null,
    val image: String? = null,
    val backendOk: Boolean = false,
    val imageOk: Boolean = false,
    val idle: Boolean = false,
)
