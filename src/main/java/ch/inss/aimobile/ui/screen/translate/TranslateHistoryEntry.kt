/*
 * Immutable record of one translation: its id, timestamp, language pair, source and translated
 * text, and provider.
 */
package ch.inss.aimobile.ui.screen.translate

data class TranslateHistoryEntry(
    val id: String,
    val timestamp: Long,
    val sourceText: String,
    val sourceLang: String,
    val targetLang: String,
    val translatedText: String,
    val provider: String,
)
