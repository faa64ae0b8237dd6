/*
 * The dialog that shows the SDK's web content: a WebView filling it, with JavaScript on, and while
 * the startup progress bar is asked for, a progress bar over it until the first page has loaded.
 * Its WebViewClient hands each URL to CapWebViewHelper, keeps the page from loading a URL that one
 * of the helpers took, and reports a page that cannot be loaded to CapClient.
 */
package jp.elbeza.cap.webview;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.elbeza.cap.client.CapClient;

public class ContentView extends Dialog {

    public static final String FINGERPRINT_CONTENT_ID = "ELBEZA_FINGERPRINT";

    private final WebView webView;

    public ContentView(Activity activity, final String contentId, boolean useStartupProgressBar) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(activity);
        // The helpers run on the activity's UI thread, so the WebView's context is the activity.
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        layout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setVisibility(useStartupProgressBar ? View.VISIBLE : View.GONE);
        layout.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return CapWebViewHelper.handleWebFunctionCall(view, url)
                        || CapWebViewHelper.handleFingerPrintFunctionCall(view, url)
                        || CapWebViewHelper.handleWebViewIntentCallback(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                CapClient.getInstance().onContentViewStatusChanged(contentId, errorCode);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
