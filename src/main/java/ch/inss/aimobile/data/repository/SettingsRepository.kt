package ch.inss.aimobile.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.preferences.settingsDataStore
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Plain settings live in settingsDataStore. The password is routed to SecureStorage and never
 * written to the DataStore.
 */
class SettingsRepository(
    private val context: Context,
    private val secureStorage: SecureStorage,
) {
    /**
     * These key names are what is persisted on disk. Renaming one makes previously saved values
     * read back as their defaults.
     */
    companion object {
        private val SERVER_HISTORY_ENABLED = booleanPreferencesKey("server_history_enabled")
        private val SYNC_HISTORY_LIMIT = intPreferencesKey("sync_history_limit")
        private val IMAGE_SAVE_PATH = stringPreferencesKey("image_save_path")
        private val AUDIO_MODE = booleanPreferencesKey("audio_mode")
        /**
         * Stored as an integer count of tenths of a second, so 30 means 3.0 seconds.
         */
        private val AUTO_SUBMIT_DELAY_TENTHS =
            intPreferencesKey("auto_submit_delay_tenths")
        private val TRANSCRIPTION_LANGUAGE =
            stringPreferencesKey("transcription_language")
        private val TRANSCRIPTION_TRANSLATE =
            booleanPreferencesKey("transcription_translate")
        private val TRANSLATE_ONLY = booleanPreferencesKey("translate_only")
        private val TTS_ENABLED = booleanPreferencesKey("tts_enabled")
        /**
         * Stored as an integer count of tenths, so the speech rate factor is this value divided by
         * 10, for example 9 gives 0.9.
         */
        private val TTS_SPEECH_RATE_TENTHS =
            intPreferencesKey("tts_speech_rate_tenths")
        private val AUTOCORRECT_DISABLED =
            booleanPreferencesKey("autocorrect_disabled")
        private val TRANSLATE_SOURCE_LANG =
            stringPreferencesKey("translate_source_lang")
        private val TRANSLATE_TARGET_LANG =
            stringPreferencesKey("translate_target_lang")
        private val APP_LANGUAGE =
            stringPreferencesKey("app_language")
        /**
         * Used whenever no image path has been saved.
         */
        const val DEFAULT_IMAGE_SAVE_PATH = "Pictures/AIMobile"
    }

    private val dataStore = context.settingsDataStore

    /**
     * Every flow here maps a missing key to a fixed default. It emits again whenever any
     * preference in this DataStore changes, even when its own value stays the same.
     */
    val serverHistoryEnabled: Flow<Boolean> =
        context.settingsDataStore.data.map { it[SERVER_HISTORY_ENABLED] ?: false }

    /** Sync-Verlaufs-Limit. Standardwert 0. */
    val syncHistoryLimit: Flow<Int> =
        context.settingsDataStore.data.map { it[SYNC_HISTORY_LIMIT] ?: 0 }

    /** Speicherpfad für aufgenommene Bilder. */
    val imageSavePath: Flow<String> =
        context.settingsDataStore.data.map { it[IMAGE_SAVE_PATH] ?: DEFAULT_IMAGE_SAVE_PATH }

    /** Audio-Modus an oder aus. */
    val audioMode: Flow<Boolean> =
        context.settingsDataStore.data.map { it[AUDIO_MODE] ?: false }

    /** Auto-Submit-Verzögerung in Sekundenintervall-Einheiten (0.1s). Default 30 = 3 Sek. */
    val autoSubmitDelayTenths: Flow<Int> =
        context.settingsDataStore.data.map { it[AUTO_SUBMIT_DELAY_TENTHS] ?: 30 }

    /** Spracheinstellung für Spracheingabe (z.B. "de", "en"), leerer String als Standard. */
    val transcriptionLanguage: Flow<String> =
        context.settingsDataStore.data.map { it[TRANSCRIPTION_LANGUAGE] ?: "" }

    /** Übersetzungs-Option für Spracheingabe. */
    val transcriptionTranslate: Flow<Boolean> =
        context.settingsDataStore.data.map { it[TRANSCRIPTION_TRANSLATE] ?: false }

    /** "Übersetzen"-Modus der Chat-Seite an oder aus. */
    val translateOnly: Flow<Boolean> =
        context.settingsDataStore.data.map { it[TRANSLATE_ONLY] ?: false }

    /** Vorlesen/TTS an oder aus. */
    val ttsEnabled: Flow<Boolean> =
        context.settingsDataStore.data.map { it[TTS_ENABLED] ?: false }

    /**
     * Sprechgeschwindigkeit für Vorlesen/TTS, gespeichert in Zehntel.
     * Missing key gives 10, so rate 1.0; stored 15 reads 1.5.
     */
    val ttsSpeechRate: Flow<Float> =
        context.settingsDataStore.data.map {
            (it[TTS_SPEECH_RATE_TENTHS] ?: 10) / 10f
        }

    /** Autokorrektur deaktiviert oder nicht. */
    val autocorrectDisabled: Flow<Boolean> =
        context.settingsDataStore.data.map { it[AUTOCORRECT_DISABLED] ?: false }

    /**
     * Übersetzen-Tab Quellsprache (Code oder "auto").
     * Missing key yields "auto"; emits on every preferences change.
     */
    val translateSourceLang: Flow<String> =
        context.settingsDataStore.data.map { it[TRANSLATE_SOURCE_LANG] ?: "auto" }

    /**
     * Übersetzen-Tab Zielsprache (Code).
     * Missing key yields "de"; writers store exactly what setTranslateTargetLang got.
     */
    val translateTargetLang: Flow<String> =
        context.settingsDataStore.data.map { it[TRANSLATE_TARGET_LANG] ?: "de" }

    suspend fun setTranslateSourceLang(lang: String) {
        // The language string is stored unchanged, without trimming or validation.
        dataStore.edit { it[SettingsRepository.TRANSLATE_SOURCE_LANG] = lang }
    }

    /**
     * Overwrites any earlier value; the string is stored as given, unchecked.
     */
    suspend fun setTranslateTargetLang(lang: String) {
        dataStore.edit { prefs ->
            prefs[SettingsRepository.TRANSLATE_TARGET_LANG] = lang
        }
    }

    /** App-Sprache (z.B. "de", "en") oder "". */
    val appLanguage: Flow<String> =
        context.settingsDataStore.data.map { it[APP_LANGUAGE] ?: "" }

    /** Liest die App-Sprache einmalig aus. */
    suspend fun getAppLanguage(): String =
        context.settingsDataStore.data.first()[APP_LANGUAGE] ?: ""

    /**
     * An empty tag equals the unset default, so callers cannot tell a cleared value from one that
     * was never set.
     */
    suspend fun setAppLanguage(tag: String) {
        // The edit call suspends until the new value has been persisted.
        dataStore.edit { it[SettingsRepository.APP_LANGUAGE] = tag }
    }

    suspend fun setServerHistoryEnabled(enabled: Boolean) {
        // Completes only after DataStore has written the new value to disk.
        dataStore.edit { it[SettingsRepository.SERVER_HISTORY_ENABLED] = enabled }
    }

    /** Einmalig abfragbar: ist die serverseitige Verlaufsspeicherung aktiv? */
    suspend fun isServerHistoryEnabled(): Boolean =
        context.settingsDataStore.data.first()[SERVER_HISTORY_ENABLED] ?: false

    /** Setzt das Sync-Verlaufs-Limit. */
    suspend fun setSyncHistoryLimit(limit: Int) {
        // Stored as given with no range check. 0 is also the value read when nothing is set.
        dataStore.edit { it[SettingsRepository.SYNC_HISTORY_LIMIT] = limit }
    }

    /** Einmalig abfragbar: Sync-Verlaufs-Limit (Standard 0). */
    suspend fun getSyncHistoryLimit(): Int =
        context.settingsDataStore.data.first()[SYNC_HISTORY_LIMIT] ?: 0

    // Passwort liegt im SecureStorage
    fun setSavedPassword(password: String) = secureStorage.savePassword(password)
    fun getSavedPassword(): String? = secureStorage.getPassword()

    /** Schaltet den Audio-Modus an oder aus. */
    suspend fun setAudioMode(enabled: Boolean) {
        // Runs as one atomic DataStore transaction that replaces any earlier audio setting.
        dataStore.edit { it[SettingsRepository.AUDIO_MODE] = enabled }
    }

    /** Legt die Auto-Submit-Verzögerung in 0.1-Sekunden-Einheiten fest. */
    suspend fun setAutoSubmitDelayTenths(tenths: Int) {
        dataStore.edit { it[SettingsRepository.AUTO_SUBMIT_DELAY_TENTHS] = tenths }
    }

    /** Speichert die bevorzugte Transkriptionssprache. */
    suspend fun setTranscriptionLanguage(lang: String) {
        // Any string is stored unchanged, without trimming or a format check.
        dataStore.edit { it[SettingsRepository.TRANSCRIPTION_LANGUAGE] = lang }
    }

    /** Speichert die Übersetzungs-Einstellung für die Spracheingabe. */
    suspend fun setTranscriptionTranslate(translate: Boolean) {
        // Overwrites any previous value for this key in one atomic edit.
        dataStore.edit { it[SettingsRepository.TRANSCRIPTION_TRANSLATE] = translate }
    }

    /** Schaltet den "Übersetzen"-Modus auf der Chat-Seite an oder aus. */
    suspend fun setTranslateOnly(enabled: Boolean) {
        // This suspends the caller while DataStore writes on its own dispatcher.
        dataStore.edit { it[SettingsRepository.TRANSLATE_ONLY] = enabled }
    }

    /** Schaltet das Vorlesen/TTS an oder aus. */
    suspend fun setTtsEnabled(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[SettingsRepository.TTS_ENABLED] = enabled
        }
    }

    /** Einmalig abfragbar: ist das Vorlesen/TTS aktiv? */
    suspend fun isTtsEnabled(): Boolean =
        context.settingsDataStore.data.first()[TTS_ENABLED] ?: false

    /** Setzt die TTS-Sprechgeschwindigkeit, gespeichert in Zehntel. */
    suspend fun setTtsSpeechRate(rate: Float) {
        // toInt() truncates toward zero, so 0.95 stores 9 and reads back as 0.9, and 1.25 stores
        // 12 and reads back as 1.2. Only multiples of 0.1 survive a save and reload.
        dataStore.edit { prefs ->
            prefs[SettingsRepository.TTS_SPEECH_RATE_TENTHS] = (rate * 10).toInt()
        }
    }

    /** Schaltet die Autokorrektur ein oder aus. */
    suspend fun setAutocorrectDisabled(disabled: Boolean) {
        // The key stores the disabled state, so true means autocorrect is off.
        dataStore.edit { it[SettingsRepository.AUTOCORRECT_DISABLED] = disabled }
    }

    /**
     * Persist the user's image save path. A blank input falls back to the
     * default path "Pictures/AIMobile"; other input is stored unchanged.
     */
    suspend fun setImageSavePath(path: String) {
        dataStore.edit {
            // Whitespace-only input also counts as blank and stores the default path.
            it[SettingsRepository.IMAGE_SAVE_PATH] =
                path.ifBlank { DEFAULT_IMAGE_SAVE_PATH }
        }
    }

    data class StorageUsage(val dataBytes: Long, val cacheBytes: Long) {
        /**
         * Recomputed on each access from the two stored byte counts.
         */
        val totalBytes: Long get() = dataBytes + cacheBytes
    }

    /** Liefert Speicherverbrauch: Daten und Cache. */
    fun getStorageUsage(): StorageUsage {
        // Persistenter Speicher: interner Storage + DataStore-Verzeichnis
        val dataSize = context.filesDir.dirSize() + context.filesDir.resolve("../datastore").dirSize()
        // Cache is reported apart from the data sum above, which also walks the datastore folder
        // next to filesDir. totalBytes adds the two.
        val cacheSize = context.cacheDir.dirSize()
        return StorageUsage(dataSize, cacheSize)
    }

    /**
     * Counts only regular files, recursively through subdirectories. A missing directory gives 0,
     * and a plain file gives its own length.
     */
    private fun File.dirSize(): Long {
        if (!exists()) return 0L
        return walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
}
