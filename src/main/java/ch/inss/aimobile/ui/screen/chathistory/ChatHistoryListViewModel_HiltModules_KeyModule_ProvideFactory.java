/*
 * Wraps KeyModule.provide as a Factory<Boolean> so the key-set entry for ChatHistoryListViewModel
 * can be supplied like any other binding. create always returns the same instance, which
 * InstanceHolder builds lazily the first time it is accessed.
 */
package ch.inss.aimobile.ui.screen.chathistory;

import dagger.internal.Factory;

public final class ChatHistoryListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive result of provide is autoboxed to Boolean here to satisfy the Factory
    // interface.
    return provide();
  }

  public static ChatHistoryListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatHistoryListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ChatHistoryListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatHistoryListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
