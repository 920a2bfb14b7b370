package ch.inss.aimobile.data.repository

import kotlinx.coroutines.flow.first

/**
 * Suspends until the device loses connectivity (isOnline emits false).
 */
internal suspend fun GatewayRepository.awaitOffline(): Boolean =
    networkMonitor.isOnline.first { online -> !online }

/**
 * Suspends until the device has connectivity (isOnline emits true).
 */
internal suspend fun GatewayRepository.awaitOnline(): Boolean =
    networkMonitor.isOnline.first { online -> online }
