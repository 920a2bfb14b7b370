package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

/**
 * For example, 5 is stored as 10 and 1200 is stored as 990.
 */
suspend fun SettingsRepository.setAutoSubmitDelayTenths(tenths: Int) {
    // Clamp to the [1.0, 99.0] s range (10..990 tenths).
    dataStore.edit { it[SettingsRepository.AUTO_SUBMIT_DELAY_TENTHS] = tenths.coerceIn(10, 990) }
}
