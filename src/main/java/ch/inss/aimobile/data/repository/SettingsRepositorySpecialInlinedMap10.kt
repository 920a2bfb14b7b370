package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Missing key gives 10, so rate 1.0; stored 15 reads 1.5.
 */
internal fun Flow<Preferences>.ttsSpeechRateFlow() =
    map { prefs -> (prefs[SettingsRepository.TTS_SPEECH_RATE_TENTHS] ?: 10) / 10f }
