/*
 * Declares one members-injection method for MainActivity, implemented by ActivityC.
 */
package ch.inss.aimobile;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
