/*
 * Callback that receives the initialization result and a logged-in user id.
 */
package jp.elbeza.cap;

public interface InitializeCallback {

  void onLogged(String message);

  void onInitialized(boolean success);
}
