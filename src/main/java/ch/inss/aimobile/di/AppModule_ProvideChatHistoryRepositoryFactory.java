/*
 * Supplies ChatHistoryRepository to Dagger by delegating to AppModule's provider method. get()
 * resolves the Context from its provider when called, and the static provideChatHistoryRepository
 * makes the module call, so it can also be used without a factory instance.
 */
package ch.inss.aimobile.di;

import android.content.Context;

import ch.inss.aimobile.data.repository.ChatHistoryRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideChatHistoryRepositoryFactory implements Factory<ChatHistoryRepository> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideChatHistoryRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatHistoryRepository get() {
    return provideChatHistoryRepository(contextProvider.get());
  }

  public static AppModule_ProvideChatHistoryRepositoryFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideChatHistoryRepositoryFactory(contextProvider);
  }

  public static ChatHistoryRepository provideChatHistoryRepository(Context context) {
    // checkNotNullFromProvides throws if the module method returns null, so a null repository
    // fails here instead of at a later use.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatHistoryRepository(context));
  }
}
