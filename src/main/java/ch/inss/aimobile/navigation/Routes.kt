/*
 * Route strings for the navigation graph: plain constants, plus placeholder patterns each paired
 * with a builder that fills them.
 */
package ch.inss.aimobile.navigation

object Routes {
    const val CONNECT = "connect"
    const val QR_SCAN = "qr_scan"
    const val HOME = "home"
    const val AGENT = "agent"
    const val SETTINGS = "settings"
    const val HEALTH_DETAIL = "health_detail"
    const val IMAGE = "image"
    const val LOGIN = "login"
    const val MAIN_GRAPH = "main_graph"

    fun chatHistoryList(mode: String) = "chathistory/$mode"
    const val CHAT_HISTORY_LIST = "chathistory/{mode}"

    fun chatHistoryView(chatId: String) = "chathistory/view/$chatId"
    const val CHAT_HISTORY_VIEW = "chathistory/view/{chatId}"

    fun chat(mode: String) = "chat/$mode"
    fun chatResume(mode: String, chatId: String) = "chat/$mode?resumeChatId=$chatId"
    /**
     * resumeChatId is an optional query argument; chat("x") gives "chat/x", omitting it.
     */
    const val CHAT = "chat/{mode}?resumeChatId={resumeChatId}"

    /**
     * files(2) yields "files?initialTab=2", matching FILES.
     */
    fun files(tab: Int = 0) = "files?initialTab=$tab"
    const val FILES = "files?initialTab={initialTab}"

    const val TRANSLATE = "translate"
}
