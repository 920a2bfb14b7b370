package ch.inss.aimobile.ui.screen.home

import androidx.compose.runtime.Composer

/**
 * Holds every argument of one home screen call so that invoke can pass the same values again to
 * homeScreenLambda, along with a new composer and force value.
 */
internal class HomeScreenLambda7(private val viewModel: HomeViewModel, private val onNavigateChat: Function1<String, Unit>, private val onNavigateSettings: () -> Unit, private val onNavigateImage: () -> Unit, private val onNavigateFiles: () -> Unit, private val onNavigateRecords: () -> Unit, private val onNavigateTranslate: () -> Unit, private val onNavigateAgent: () -> Unit, private val onAction: () -> Unit, private val onNavigateChatHistory: Function1<String, Unit>, private val onRetry: () -> Unit, private val changed: Int, private val changed1: Int, private val defaults: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, force: Int) {
        // changed, changed1 and defaults are forwarded exactly as they were captured.
        homeScreenLambda(this.viewModel, this.onNavigateChat, this.onNavigateSettings,
            this.onNavigateImage, this.onNavigateFiles, this.onNavigateRecords,
            this.onNavigateTranslate, this.onNavigateAgent, this.onAction, this.onNavigateChatHistory,
            this.onRetry, this.changed, this.changed1, this.defaults, composer, force)
    }
}
