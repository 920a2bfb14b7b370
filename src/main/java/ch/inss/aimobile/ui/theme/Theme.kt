/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme and the Typography from
 * Type.kt; no light scheme or system setting is consulted.
 */
package ch.inss.aimobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Primary and secondary share the same cyan tones, so both roles look identical; the error colours
 * are inline literals, not Color.kt constants.
 */
private val DarkColorScheme = darkColorScheme(
    primary          = Cyan500,
    onPrimary        = DarkBackground,
    primaryContainer = Cyan700,
    onPrimaryContainer = Cyan200,
    secondary        = Cyan500,
    onSecondary      = DarkBackground,
    secondaryContainer = Cyan700,
    onSecondaryContainer = Cyan200,
    background       = DarkBackground,
    onBackground     = OnSurface,
    surface          = DarkSurface,
    onSurface        = OnSurface,
    surfaceVariant   = DarkSurfaceVariant,
    onSurfaceVariant = OnSurfaceVariant,
    error            = Color(0xFFCF6679),
    onError          = Color(0xFF000000)
)

/**
 * Screens must sit inside this composable so that MaterialTheme lookups return these values.
 */
@Composable
fun AIMobileTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,  // always dark
        typography = Typography,
        content = content
    )
}
