/*
 * Callback for status changes and dismissal of a content view opened through CapSDK.
 */
package jp.elbeza.cap;

public interface ContentViewCallback {

  void onStatusChanged(String contentId, int status);

  void onDismissed(String contentId, int status);
}
