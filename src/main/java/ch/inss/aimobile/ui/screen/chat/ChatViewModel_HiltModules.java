/*
 * Registers ChatViewModel with Hilt's ViewModel lookup. BindsModule places the ChatViewModel
 * instance in the HiltViewModelMap under its class key. KeyModule adds the same class key to the
 * HiltViewModelMap.KeySet.
 */
package ch.inss.aimobile.ui.screen.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatViewModel_HiltModules {
  private ChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(ChatViewModel.class)
    public abstract ViewModel binds(ChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(ChatViewModel.class)
    public static boolean provide() {
      // The value is a constant marker; what matters is that the ChatViewModel key is present in
      // the key set.
      return true;
    }
  }
}
