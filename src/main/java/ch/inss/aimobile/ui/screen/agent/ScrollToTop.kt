package ch.inss.aimobile.ui.screen.agent

import androidx.compose.foundation.lazy.LazyListState

/**
 * Smoothly scrolls to the top of the agent list.
 */
suspend fun scrollToLatestTask(listState: LazyListState) {
    // Suspends until the animation finishes; cancelling the calling coroutine stops the scroll
    // partway.
    listState.animateScrollToItem(0)
}
