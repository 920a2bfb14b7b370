/*
 * Wraps Material icons, each with a caller-chosen tint. Retry and clear default their content
 * description to localized strings read during composition, while copy and sound need one passed
 * in. A null description leaves the icon unannounced to accessibility services.
 */
package ch.inss.aimobile.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ch.inss.aimobile.R

/** Icons of a list item's actions, for an IconButton's content. */
@Composable
fun RetryIcon(tint: Color, contentDescription: String? = stringResource(R.string.common_retry)) =
    Icon(Icons.Filled.Refresh, contentDescription, tint = tint)

/**
 * The clear icon is labelled with the delete string by default.
 */
@Composable
fun ClearIcon(tint: Color, contentDescription: String? = stringResource(R.string.common_delete)) =
    Icon(Icons.Filled.Clear, contentDescription, tint = tint)

@Composable
fun CopyIcon(tint: Color, contentDescription: String?) = Icon(Icons.Filled.ContentCopy, contentDescription, tint = tint)

/**
 * The auto-mirrored volume icon flips in right-to-left layouts.
 */
@Composable
fun SoundIcon(tint: Color, contentDescription: String?) =
    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription, tint = tint)
