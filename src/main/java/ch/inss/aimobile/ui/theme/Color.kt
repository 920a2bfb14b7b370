/*
 * Declares the fixed, fully opaque ARGB colours (0xFF alpha byte) from which Theme.kt builds its
 * dark scheme; the status and bubble colours are not used by that scheme.
 */
package ch.inss.aimobile.ui.theme

import androidx.compose.ui.graphics.Color

val DarkBackground      = Color(0xFF121212)
val DarkSurface         = Color(0xFF1E1E1E)
val DarkSurfaceVariant  = Color(0xFF2C2C2C)
val Cyan500             = Color(0xFF26C6DA)
val Cyan200             = Color(0xFF80DEEA)
val Cyan700             = Color(0xFF0097A7)
val OnSurface           = Color(0xFFE0E0E0)
val OnSurfaceVariant    = Color(0xFFCACACA)
val StatusConnected     = Color(0xFF4CAF50)
val StatusDisconnected  = Color(0xFFF44336)
val StatusWarning       = Color(0xFFFF9800)
val UserBubble          = Color(0xFF00838F)
/**
 * Repeats DarkSurfaceVariant's value as a separate constant, so changing one leaves the other
 * unchanged.
 */
val AssistantBubble     = Color(0xFF2C2C2C)
