/*
 * Groups the icon, color and styled label that together render one status, for use only inside
 * this module.
 */
package ch.inss.aimobile.ui.screen.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString

internal data class StatusDisplay(
    val icon: ImageVector,
    val color: Color,
    val label: AnnotatedString
)
