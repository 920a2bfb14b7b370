/*
 * Makes ChatHistoryListViewModel available through Hilt's ViewModel maps. BindsModule maps its
 * class key to the bound instance, typed as ViewModel. KeyModule records the same class key in the
 * key set.
 */
package ch.inss.aimobile.ui.screen.chathistory;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatHistoryListViewModel_HiltModules {
  private ChatHistoryListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(ChatHistoryListViewModel.class)
    public abstract ViewModel binds(ChatHistoryListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(ChatHistoryListViewModel.class)
    public static boolean provide() {
      // The constant true is only a marker. Including the key in the KeySet map is what registers
      // this ViewModel.
      return true;
    }
  }
}
