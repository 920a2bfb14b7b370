package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

/**
 * Persist the user's image save path. A blank input falls back to the
 * default path "Pictures/AIMobile"; other input is stored unchanged.
 */
suspend fun SettingsRepository.setImageSavePath(path: String) {
    dataStore.edit {
        // Whitespace-only input also counts as blank and stores the default path.
        it[SettingsRepository.IMAGE_SAVE_PATH] =
            path.ifBlank { "Pictures/AIMobile" }
    }
}
