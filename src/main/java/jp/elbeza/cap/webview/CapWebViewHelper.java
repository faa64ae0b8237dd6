package jp.elbeza.cap.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.elbeza.cap.client.CapClient;
import jp.elbeza.cap.client.CapClientConnector;
import jp.elbeza.cap.client.CapConstants;
import jp.elbeza.cap.client.CapDeviceUtil;
import jp.elbeza.cap.client.ServerTimeClock;
import jp.elbeza.cap.util.CapLog;
import jp.elbeza.cap.util.JsonUtils;

/**
 * Helper class for WebView.
 */
public class CapWebViewHelper {

    private static AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * WebViewをバックグラウンドへ切り替えた時の処理を通知する。
     */
    public static void callOnApplicationDidEnterBackground(final WebView webView) {

        CapLog.debug("CapWebViewHelper.callOnApplicationDidEnterBackground called with webView: " + webView);

        try {

            // The typeof guard makes the call a no-op when the page defines no such handler, so
            // pages that ignore lifecycle events load without script errors.
            String script = "javascript:if(typeof onApplicationDidEnterBackground == 'function') { onApplicationDidEnterBackground() }";

            // Below KitKat the script runs by loading it as a javascript: URL on the calling
            // thread. From KitKat on, evaluateJavascript is posted to the UI thread, which needs
            // the WebView's context to be an Activity.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.loadUrl(script);
            } else {
                ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void run() {
                        // The value the script returns is ignored; the hook is fire-and-forget.
                        webView.evaluateJavascript("javascript:if(typeof onApplicationDidEnterBackground == 'function') {" +
                                " onApplicationDidEnterBackground() }", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // do nothing
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // Failures are only printed, including a ClassCastException when the context is not an
            // Activity, so the page silently misses the event.
            e.printStackTrace();
        }
    }

    /**
     * WebViewをフォアグランドへ切り替えた時の処理を通知する。
     */
    public static void callOnApplicationWillEnterForeground(final WebView webView) {

        CapLog.debug("CapWebViewHelper.callOnApplicationWillEnterForeground called with webView: " + webView);

        try {
            // Mirrors the background notification, calling onApplicationWillEnterForeground with
            // the same guard, thread handling and error handling.
            String script = "javascript:if(typeof onApplicationWillEnterForeground == 'function') { onApplicationWillEnterForeground() }";

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.loadUrl(script);
            } else {
                ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void run() {
                        webView.evaluateJavascript("javascript:if(typeof onApplicationWillEnterForeground == 'function') {" +
                                " onApplicationWillEnterForeground() }", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // do nothing
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WebRPCの呼び出し結果を通知する。
     */
    private static boolean callResponseWebRpcFunctionCall(final WebView webView, long webRequestId, String serverResponse) {

        CapLog.debug("CapWebViewHelper.callResponseWebRpcFunctionCall called with webRequestId: " + webRequestId + ", serverResponse: " + serverResponse);

        try {
            // The response is URL-encoded so quotes or newlines cannot end the single-quoted
            // JavaScript literal. For example, {"a":1} arrives as %7B%22a%22%3A1%7D, and the page
            // must decode it.
            final String script = "javascript:if(typeof onWebRpcCompleted == 'function') { onWebRpcCompleted(" + webRequestId + ","
                    + "'" + URLEncoder.encode(serverResponse, "UTF-8") + "') }";

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.loadUrl(script);
            } else {
                ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // do nothing
                            }
                        });
                    }
                });
            }

            // True only means the script was handed to the WebView, not that the page's handler
            // ran.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * インストールチェックに使われるアプリ情報をビルドする。
     */
    public static List<Map<String, Object>> buildAppInstallInfos(Context context, List<Map<String, Object>> appInfos) {

        // The list is returned even when processing stops early; a null appInfos throws straight
        // into the catch, giving an empty list.
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

        try {

            if (null == appInfos) {
                throw new Exception();
            }

            for (Map<String, Object> appInfo : appInfos) {

                String packageName = null;
                String schemeUrl = null;
                boolean isInstalled = false;
                int appId = 0;
                String serviceCode = null;
                String marketUrl = null;

                packageName = (String) appInfo.get(CapConstants.ParamKeys.packageName);
                schemeUrl = (String) appInfo.get(CapConstants.ParamKeys.urlScheme);

                // Entries missing a package name or a URL scheme are skipped entirely, not
                // reported as uninstalled.
                if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(schemeUrl)) {
                    continue;
                }

                if (true == appInfo.containsKey(CapConstants.ParamKeys.appId)) {
                    // appId must be stored as an Integer. Any other type throws, which ends the
                    // whole loop and keeps only the entries already added.
                    appId = ((Integer) appInfo.get(CapConstants.ParamKeys.appId)).intValue();
                }
                if (true == appInfo.containsKey(CapConstants.ParamKeys.serviceCode)) {
                    serviceCode = (String) appInfo.get(CapConstants.ParamKeys.serviceCode);
                }
                if (true == appInfo.containsKey(CapConstants.ParamKeys.marketUrl)) {
                    marketUrl = (String) appInfo.get(CapConstants.ParamKeys.marketUrl);
                }

                PackageManager pm = context.getPackageManager();

                try {
                    // Installation is detected by getPackageInfo succeeding; NameNotFoundException
                    // means the package is absent, so isInstalled stays false.
                    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    isInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Map<String, Object> result = new HashMap<String, Object>();

                result.put(CapConstants.ParamKeys.packageName, packageName);
                result.put(CapConstants.ParamKeys.urlScheme, schemeUrl);
                result.put(CapConstants.ParamKeys.installed, isInstalled);
                // Optional keys that were absent are still written, as 0 for appId and null for
                // serviceCode and marketUrl, so every result has the same six keys.
                result.put(CapConstants.ParamKeys.appId, appId);
                result.put(CapConstants.ParamKeys.serviceCode, serviceCode);
                result.put(CapConstants.ParamKeys.marketUrl, marketUrl);

                results.add(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Collects fixed SDK version values, client state and the install status of the server's
     * service list into one map. If reading the service list throws, the map comes back empty; a
     * later failure leaves only the keys already put.
     */
    public static Map<String, Object> buildSdkInfo(Context context) {

        Map<String, Object> sdkinfo = new HashMap<String, Object>();

        try {

            List<Map<String, Object>> apps = CapClient.getInstance().getServerSettings().getServiceList();

            sdkinfo.put("sdkvername", "1.1.0");
            sdkinfo.put("sdkvercode", 1010);
            sdkinfo.put("appid", CapClient.getInstance().getConfig().getAppId());
            sdkinfo.put("lang", CapDeviceUtil.getInstance().getLanguage());
            sdkinfo.put("userid", CapClient.getInstance().getUserId());
            sdkinfo.put("environment", CapClient.getInstance().getEnvironment());
            sdkinfo.put(CapConstants.ParamKeys.appInfos, buildAppInstallInfos(context, apps));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sdkinfo;
    }

    /**
     * WebコンテンツURLリクエスト時に付加するリクエストパラメータを構築する。
     */
    public static String buildQueryString(Context context, int appId, String url) {

        // Returns only the suffix to append to url, not the full URL.
        String queryParamStart = "?";
        StringBuffer sb = new StringBuffer();

        try {

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenPixelWidth = metrics.widthPixels;
            int screenPixelHeight = metrics.heightPixels;
            float density = metrics.density;

            // Locale.US keeps '.' as the decimal separator. For example, appId 5 on a 1080x1920
            // screen with density 2.625 gives appid=5&devwidth=1080&devheight=1920&density=2.63.
            String query = String.format(Locale.US, "appid=%d&devwidth=%d&devheight=%d&density=%.2f", appId, screenPixelWidth, screenPixelHeight, density);

            // A url that already has a query gets '&' so the parameters extend it. Otherwise '?'
            // starts one, for example ?appid=5&... followed by &t=<server time>.
            if (url.contains("?")) {
                sb.append("&");
            } else {
                sb.append(queryParamStart);
            }

            sb.append(query);

            //Add timestamp as a query parameter.
            sb.append("&t=" + ServerTimeClock.getInstance().getServerTime());

        } catch (Exception e) {
            // A null url or context throws before anything is appended, so an empty string is
            // returned; a failure reading the server time leaves the string without the t
            // parameter.
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * URLスキームにマッチするか判定し、フィンガープリント登録の処理を行う
     */
    public static boolean handleFingerPrintFunctionCall(WebView webView, String url) {

        boolean result = false;

        try {

            // A null url throws here and is caught below, giving false.
            if (!url.startsWith(CapConstants.capScheme)) {
                return false;
            }

            CapLog.debug("CapWebViewHelper.handleFingerPrintFunctionCall called with url: " + url);

            Uri uri = Uri.parse(url);

            if (null == uri) {
                return result;
            }

            // Only cap-scheme URLs with host func and path /fingerprint are consumed; other cap
            // URLs return false.
            if ("func".equals(uri.getHost()) && "/fingerprint".equals(uri.getPath())) {

                // The uuid may be null when the parameter is missing, and it is passed on as is.
                String uuid = uri.getQueryParameter(CapConstants.ParamKeys.uuid);

                // The inner try keeps the URL counted as handled even if storing the uuid or the
                // installed check fails.
                try {
                    CapDeviceUtil.getInstance().setUuid(uuid);
                    CapClient.getInstance().checkAndSendInstalled();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 各種ハンドリング処理をコールする
     */
    public static boolean handleWebFunctionCall(WebView webView, String url) {

        CapLog.debug("CapWebViewHelper.handleWebFunctionCall called with url: " + url);

        // The RPC handler is tried first, then the utility handler. They match different hosts
        // (webrpc and util), so at most one of them consumes a URL.
        if (handleWebRpcFunctionCall(webView, url)) {
            return true;
        }

        if (handleWebViewUtilCall(webView, url)) {
            return true;
        }

        return false;
    }

    /**
     * URLスキームにマッチするか判定し、WebRPCの処理を行う
     */
    private static boolean handleWebRpcFunctionCall(final WebView webView, String url) {

        boolean result = false;

        try {

            if (!url.startsWith(CapConstants.capScheme)) {
                return false;
            }

            CapLog.debug("CapWebViewHelper.handleWebRpcFunctionCall called with url: " + url);

            Uri uri = Uri.parse(url);

            if (null == uri) {
                return result;
            }

            if ("webrpc".equals(uri.getHost()) && "/call".equals(uri.getPath())) {

                // A missing or non-numeric request id throws NumberFormatException into the outer
                // catch. The method then returns false, and the URL is not consumed.
                long webRequestId = Long.valueOf(uri.getQueryParameter(CapConstants.ParamKeys.requestId));
                String apiPath = uri.getQueryParameter(CapConstants.ParamKeys.requestUri);
                String parameter = uri.getQueryParameter(CapConstants.ParamKeys.parameter);

                Map<String, Object> appParamMap = new HashMap<String, Object>();
                List<String> dataParamList = new ArrayList<String>();
                Map<String, Object> optionParamMap = new HashMap<String, Object>();

                // If the JSON parameter fails to parse, or lacks a key, the empty defaults above
                // are sent instead and the transaction still goes out.
                try {

                    Map<String, Object> paramMap = JsonUtils.parseJsonMap(parameter);

                    if (true == paramMap.containsKey(CapConstants.ParamKeys.requestParam)) {
                        appParamMap = (Map<String, Object>) paramMap.get(CapConstants.ParamKeys.requestParam);
                    }

                    if (true == paramMap.containsKey(CapConstants.ParamKeys.order)) {
                        dataParamList = (List<String>) paramMap.get(CapConstants.ParamKeys.order);
                    }

                    if (true == paramMap.containsKey(CapConstants.ParamKeys.optionParam)) {
                        optionParamMap = (Map<String, Object>) paramMap.get(CapConstants.ParamKeys.optionParam);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    // The request id travels with the transaction and comes back in the callback,
                    // so the page can match each onWebRpcCompleted call to its request.
                    CapClientConnector.getInstance().sendTransaction(webRequestId, apiPath, appParamMap, dataParamList, optionParamMap, new CapClientConnector.ActionCallback() {

                        @Override
                        public void onActionResult(long webRequestId, String serverResponse) {

                            try {
                                // The result is delivered to the page only while the client still
                                // has a content view; otherwise the response is dropped.
                                if (null != CapClient.getInstance().getContentView()) {
                                    callResponseWebRpcFunctionCall(webView, webRequestId, serverResponse);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The URL counts as handled even if sendTransaction threw, so the WebView will not
                // try to load it.
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * WebView内のintent://URLのハンドリング
     */
    public static boolean handleWebViewIntentCallback(final WebView webView, String url) {

        try {

            if (!url.startsWith("intent://")) {
                return false;
            }

            CapLog.debug("CapWebViewHelper.handleWebViewIntentCallback called with url: " + url);

            final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            if (null != intent) {

                // Clearing the component and selector and adding BROWSABLE makes the intent
                // resolve by its action, data and categories, not by an explicit target written
                // into the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                webView.stopLoading();

                // When no activity matches, nothing is launched, but the method still returns true
                // so the WebView does not load the URL.
                if (null != webView.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        @Override
                        public void run() {
                            webView.getContext().startActivity(intent);
                        }
                    });
                }

                return true;

            } else {
                return false;
            }

        } catch (URISyntaxException e) {
            // Only URISyntaxException is caught here; other exceptions, such as a
            // ClassCastException from a non-Activity context, reach the caller.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * URLスキームにマッチするか判定し、アプリインストールチェックの処理を行う
     */
    private static boolean handleWebViewUtilCall(final WebView webView, String url) {

        boolean result = false;

        try {

            if (!url.startsWith(CapConstants.capScheme)) {
                return false;
            }

            CapLog.debug("CapWebViewHelper.handleWebViewUtilCall called with url: " + url);

            Uri uri = Uri.parse(url);

            if (null == uri) {
                return result;
            }

            if ("util".equals(uri.getHost()) && "/appinstallcheck".equals(uri.getPath())) {

                long webRequestId = 0;

                // The reply is built first as {responseKey: {successKey: false, appCheckResults:
                // []}}, so the page gets a failure reply even when parsing fails.
                Map<String, Object> resultMap = new HashMap<String, Object>();
                Map<String, Object> data = new HashMap<String, Object>();
                resultMap.put(CapConstants.ParamKeys.responseKey, data);

                List<Map<String, Object>> appcheckList = new ArrayList<Map<String, Object>>();
                data.put(CapConstants.ParamKeys.successKey, false);
                data.put(CapConstants.ParamKeys.appCheckResults, appcheckList);

                try {

                    // If the request id is missing or invalid, webRequestId stays 0, and the
                    // failure reply is sent with id 0.
                    webRequestId = Long.valueOf(uri.getQueryParameter(CapConstants.ParamKeys.requestId));

                    String parameter = uri.getQueryParameter(CapConstants.ParamKeys.parameter);

                    Map<String, Object> paramMap = JsonUtils.parseJsonMap(parameter);

                    List<Map<String, Object>> appInfos = (List<Map<String, Object>>) paramMap.get(CapConstants.ParamKeys.appInfos);

                    // A parameter without appInfos is treated as a failure so the success flag
                    // stays false.
                    if (null == appInfos) {
                        throw new Exception();
                    }

                    List<Map<String, Object>> appinstalls = buildAppInstallInfos(webView.getContext(), appInfos);

                    appcheckList.addAll(appinstalls);
                    // Success is set only after every entry has been checked and added to the list
                    // sent to the page.
                    data.put(CapConstants.ParamKeys.successKey, true);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    try {

                        // Runs in finally, so onAppInstallChecked is called on both success and
                        // failure. The reply JSON is URL-encoded for the single-quoted literal, as
                        // in the RPC response.
                        final String script = "javascript:if(typeof onAppInstallChecked == 'function') { onAppInstallChecked("
                                + webRequestId + ", '"
                                + URLEncoder.encode(JsonUtils.toJson(resultMap), "UTF-8") + "') }";

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            webView.loadUrl(script);
                        } else {
                            ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
                                @TargetApi(Build.VERSION_CODES.KITKAT)
                                @Override
                                public void run() {
                                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            // do nothing
                                        }
                                    });
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Returns true even when the check failed, since the page has still been answered.
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
