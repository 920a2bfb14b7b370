/*
 * Creates the application's singleton dependency component and injects AIMobileApp from it once,
 * before Application.onCreate runs. The component manager holds a supplier that builds
 * DaggerAIMobileApp_HiltComponents_SingletonC with this application as its context module.
 * generatedComponent() asks the manager for that component, and hiltInternalInject casts it to the
 * injector interface.
 */
package ch.inss.aimobile;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of AIMobileApp, as Hilt's Gradle plugin would generate it: builds the singleton component
 * and injects the application through AIMobileApp_GeneratedInjector.
 */
public abstract class Hilt_AIMobileApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerAIMobileApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_AIMobileApp.this))
          .build());

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes before super.onCreate, so injected fields are already set when
    // Application.onCreate runs.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag makes a second call do nothing, so the application is injected at most once.
    if (!injected) {
      injected = true;
      ((AIMobileApp_GeneratedInjector) generatedComponent()).injectAIMobileApp(UnsafeCasts.<AIMobileApp>unsafeCast(this));
    }
  }
}
