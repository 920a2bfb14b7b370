package ch.inss.aimobile.ui.util

/** URLs die direkt auf die Portal-Webseite verweisen (z. B. Passwort-Reset-Formular). */
object WebLinks {

    /** Wohin-schickt-das-System-dich-wenn-du-dein-Passwort-vergessen-hast. */
    fun forgotPasswordUrl(base: String?): String? =
        base?.takeIf { it.isNotBlank() }?.trimEnd('/')?.let { "$it/auth/forgot-password" }
}
