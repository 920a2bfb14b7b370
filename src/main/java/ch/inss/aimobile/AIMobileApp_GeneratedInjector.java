/*
 * Declares one members-injection method for AIMobileApp, implemented by SingletonC.
 */
package ch.inss.aimobile;

public interface AIMobileApp_GeneratedInjector {
  void injectAIMobileApp(AIMobileApp aIMobileApp);
}
