/*
 * Makes ConnectViewModel obtainable through Hilt. BindsModule puts the instance into the
 * HiltViewModelMap under ConnectViewModel's class key. KeyModule lists the same class key in the
 * key set.
 */
package ch.inss.aimobile.ui.screen.connect;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ConnectViewModel_HiltModules {
  private ConnectViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(ConnectViewModel.class)
    public abstract ViewModel binds(ConnectViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(ConnectViewModel.class)
    public static boolean provide() {
      // The constant value carries no information; the key's entry in HiltViewModelMap.KeySet is
      // what counts.
      return true;
    }
  }
}
