/*
 * Hilt builds one shared instance each of the secure storage, network monitor, repositories and a
 * long-lived coroutine scope for the whole app. The same SecureStorage instance goes to the
 * gateway, profile and settings repositories. The gateway repository also gets the qualified scope
 * and the network monitor. Hilt resolves these from the dependency graph, so the order of the
 * provider functions does not matter.
 */
package ch.inss.aimobile.di

import android.content.Context

import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ImageHistoryRepository
import ch.inss.aimobile.data.repository.ProfileRepository
import ch.inss.aimobile.data.repository.SettingsRepository
import ch.inss.aimobile.data.util.NetworkMonitor

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Hilt dependency injection module providing app-wide singleton dependencies
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Application-scoped coroutine scope for long-lived operations
     */
    @Provides
    @Singleton
    @ApplicationScope
    fun provideApplicationScope(): CoroutineScope {
        // SupervisorJob keeps one failed child coroutine from cancelling its siblings or the
        // scope. Dispatchers.IO runs that work off the main thread.
        return CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    @Provides
    @Singleton
    fun provideGatewayRepository(
        @ApplicationScope scope: CoroutineScope,
        secureStorage: SecureStorage,
        networkMonitor: NetworkMonitor
    ): GatewayRepository = GatewayRepository(scope, secureStorage, networkMonitor)

    @Provides
    @Singleton
    fun provideSecureStorage(@ApplicationContext context: Context): SecureStorage =
        SecureStorage(context)

    @Provides
    @Singleton
    fun provideProfileRepository(
        @ApplicationContext context: Context,
        secureStorage: SecureStorage
    ): ProfileRepository = ProfileRepository(context, secureStorage)

    @Provides
    @Singleton
    fun provideImageHistoryRepository(@ApplicationContext context: Context): ImageHistoryRepository =
        ImageHistoryRepository(context)

    @Provides
    @Singleton
    fun provideChatHistoryRepository(@ApplicationContext context: Context): ChatHistoryRepository =
        ChatHistoryRepository(context)

    @Provides
    @Singleton
    fun provideSettingsRepository(
        @ApplicationContext context: Context,
        secureStorage: SecureStorage
    ): SettingsRepository = SettingsRepository(context, secureStorage)

    /**
     * This singleton is the same monitor the gateway repository receives.
     */
    @Provides
    @Singleton
    fun provideNetworkMonitor(@ApplicationContext context: Context): NetworkMonitor =
        NetworkMonitor(context)
}
