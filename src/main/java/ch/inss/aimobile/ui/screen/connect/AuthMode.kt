/*
 * Lists the two authentication modes: TOKEN and CREDENTIALS.
 */
package ch.inss.aimobile.ui.screen.connect

enum class AuthMode { TOKEN, CREDENTIALS }
