/*
 * Exposes KeyModule.provide for ChatHistoryViewViewModel through the Factory<Boolean> interface.
 * create returns one shared instance held in InstanceHolder, which is initialized only on first
 * access.
 */
package ch.inss.aimobile.ui.screen.chathistory;

import dagger.internal.Factory;

public final class ChatHistoryViewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the constant returned by provide into a Boolean for Factory.get.
    return provide();
  }

  public static ChatHistoryViewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatHistoryViewViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ChatHistoryViewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatHistoryViewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
