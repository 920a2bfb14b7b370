package ch.inss.aimobile.ui.screen.translate

/** A language the gateway translates: its code and its display name. */
data class TranslateLanguage(val code: String, val name: String)
