/*
 * Registers ChatHistoryViewViewModel with Hilt. BindsModule binds the instance into the
 * HiltViewModelMap as a ViewModel under its class key. KeyModule adds that class key to the
 * HiltViewModelMap.KeySet.
 */
package ch.inss.aimobile.ui.screen.chathistory;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatHistoryViewViewModel_HiltModules {
  private ChatHistoryViewViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(ChatHistoryViewViewModel.class)
    public abstract ViewModel binds(ChatHistoryViewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(ChatHistoryViewViewModel.class)
    public static boolean provide() {
      // Only the key's presence in the set is meaningful; the boolean itself is always true.
      return true;
    }
  }
}
