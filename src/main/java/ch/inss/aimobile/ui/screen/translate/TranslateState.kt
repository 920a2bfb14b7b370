/*
 * Immutable snapshot of the translate screen: languages, chosen codes, input, latest output,
 * loading and error flags, and history entries.
 */
package ch.inss.aimobile.ui.screen.translate

/**
 * Defaults give an empty, idle screen with source code "auto", target "de", and every nullable
 * field null.
 */
data class TranslateState(
    // Languages
    val languages: List<TranslateLanguage> = emptyList(),
    val langError: String? = null,

    // Input
    val sourceCode: String = "auto",
    val targetCode: String = "de",
    val inputText: String = "",

    // Output
    val outputText: String = "",
    val detectedSource: String? = null,
    val provider: String? = null,

    // UI state
    val isLoading: Boolean = false,
    val translateError: String? = null,

    // History
    val history: List<TranslateHistoryEntry> = emptyList(),
)
