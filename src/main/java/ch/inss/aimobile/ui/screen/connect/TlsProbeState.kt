/*
 * Lists the four TLS probe states, from IDLE through NOT_DETECTED.
 */
package ch.inss.aimobile.ui.screen.connect

enum class TlsProbeState { IDLE, PROBING, DETECTED, NOT_DETECTED }
