/*
 * Connects the host app to a remote service through one shared client that moves through
 * NotInitialized, Initializing, Requesting and Initialzed states. initialize restores cached
 * values from SharedDataStore and calls startInitialization, which asks CapClientConnector for
 * server time and settings and, on success, sends the install event, the UUID and scheduled
 * requests. ServerTimeClock supplies the clock for quest deadlines and foreground throttling, and
 * ServerSettings decides whether the service counts as available. Quest actions are checked
 * against stored RequestInfo entries before being sent and persisted. Status, content view and
 * dismissal events go to the Java listeners and, when the config reports a login, to CapSDK native
 * callbacks on the UI thread.
 */
package jp.elbeza.cap.client;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.ContentViewCallback;
import jp.elbeza.cap.InitializeCallback;
import jp.elbeza.cap.model.RequestInfo;
import jp.elbeza.cap.request.CapExtendedResponse;
import jp.elbeza.cap.request.CapResponse;
import jp.elbeza.cap.request.RequestScheduler;
import jp.elbeza.cap.util.CapLog;
import jp.elbeza.cap.util.TimeUtil;
import jp.elbeza.cap.webview.CapWebViewHelper;
import jp.elbeza.cap.webview.ContentView;
import jp.elbeza.cap.webview.ContentViewFragment;

/**
 * Lazy singleton holding all client state; every caller shares the instance returned by
 * getInstance.
 */
public class CapClient {

    private static CapClient instance = null;

    /**
     * Normal order is NotInitialized, then Initializing in initialize, then Requesting while the
     * server time call is out, then Initialzed on success. A failed request drops back to
     * Initializing so a later foreground event can retry.
     */
    public enum ClientState { NotInitialized, Initialzed, Initializing, Requesting }

    // interfaces
    public interface InitCallback {
        void onSuccess(Object object);
        void onFailure(Object object);
    }

    /**
     * Static server-clock timestamps shared by the lifecycle handlers; lastActiveTime throttles
     * the foreground refresh to one run per 30 seconds.
     */
    private static long backgroundTime, lastActiveTime;
    private Activity activity = null;
    /**
     * Written through setState and read under the same monitor in isInitialized;
     * startInitialization and initialize compare it directly.
     */
    private ClientState state = ClientState.NotInitialized;

    private InitializeCallback statusListener = null;
    private ContentViewCallback contentListener = null;
    private CapConfig config = new CapConfig();
    private ContentView fingerPrintView = null;
    private ContentView contentView = null;
    private ServerSettings serverSettings = new ServerSettings();
    /**
     * Action name to RequestInfo; replaced wholesale by setQuests with the map loaded from
     * SharedDataStore, and written back after each change in checkAndDoQuestAction.
     */
    private Map<String, RequestInfo> quests = new HashMap<String, RequestInfo>();

    /**
     * Starts empty, and sendUUID does nothing while it is empty.
     */
    private String userId = "";

    /**
     * Per content id flags; isContentEnabled treats an absent id as false.
     */
    private Map<String, Boolean> contentEnabled = new HashMap<>();

    private void setContentEnabled(String contentId, boolean enabled) {
        contentEnabled.put(contentId, enabled);
    }

    /**
     * Synchronized so two threads calling first at the same time cannot create two instances.
     */
    public static synchronized CapClient getInstance() {
        if (null == instance) {
            instance = new CapClient();
        }
        return instance;
    }

    /*
     * Trigger Status Update Callback
     */
    public void onContentViewStatusChanged(final String contentId, final int responseCode) {
        CapLog.debug("CapClient.onContentViewStatusChanged called with contentId: " + contentId + ", responseCode: " + responseCode);

        // Drops the reference to the shown view before notifying, so getContentView returns null
        // from here on.
        contentView = null;

        if (contentListener != null) {
            contentListener.onStatusChanged(contentId, responseCode);
        }

        try {
            // Native code is told only when the config reports a login; the Java listener above
            // has already been called either way.
            if (!getConfig().isLoggedIn()) {
                return;
            }
            if (activity != null) {
                // The native callback is posted to the UI thread; without an activity it is
                // skipped silently.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CapSDK.nativeContentViewOnContentStatusChanged(contentId, responseCode);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Trigger Dismissed Callback
     */
    public void onFingerPrintViewDismissed(String contentId) {
        CapLog.debug("CapClient.onFingerPrintViewDismissed called with contentId: " + contentId);

        // Clears the reference whatever the id; the UUID is only logged when the id is the
        // fingerprint one.
        fingerPrintView = null;
        if (ContentView.FINGERPRINT_CONTENT_ID.equals(contentId)) {
            try {
                CapLog.debug("CapClient.onFingerPrintViewDismissed called and got with contentId: " + ContentView.FINGERPRINT_CONTENT_ID + ", fpid:" + CapDeviceUtil.getInstance().getUuid());
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Get Server Config and set expired
     * @param callback
     */
    public void requestServerTime(final InitCallback callback) {
        // The callback receives onSuccess or onFailure exactly once when the response arrives, or
        // onFailure at once if the connector call itself throws.
        try {
            CapClientConnector.getInstance().requestServerTime(new CapClientConnector.ServerTimeCallback() {
                public void onServerTime(CapExtendedResponse response) {

                    try {
                        // Settings are only overwritten by an enabled response; a disabled one
                        // leaves the previous values in place.
                        if (response.isEnabled()) {
                            ServerTimeClock.getInstance().setServerTime(response.getServerTime());
                            getServerSettings().setServiceList(response.getServiceList());
                            getServerSettings().setDisabled(response.isMaintenance());
                            getServerSettings().setWebUrl(response.getWebUrl());
                            // A TTL of zero or less is ignored, so the interval restored in
                            // initialize or set by an earlier response stays in effect.
                            long resetMsec = response.getEffectiveTtl(getConfig().isSandbox());
                            if (resetMsec > 0) {
                                getServerSettings().setExpireIntervalMsec(resetMsec);
                                // Persisted so initialize can restore the interval before the next
                                // server response arrives.
                                SharedDataStore.storeResetInterval(resetMsec);
                            }

                            boolean enabled = false;
                            // The app wall flag is the inverse of the response's maintenance flag,
                            // which is also stored as the settings' disabled flag: a response
                            // without maintenance enables it.
                            if (!response.isMaintenance()) {
                                enabled = true;
                            }
                            setContentEnabled("ELBEZA_APP_WALL", enabled);
                            CapLog.debug("CapClient.requestServerTime contentId: ELBEZA_APP_WALL, enabled: "
                                                 + enabled
                                                 + ", resetIntervalMSec: "
                                                 + getServerSettings().getExpireIntervalMsec());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Runs even when applying the settings threw, so the result is always
                        // reported from response.isEnabled() and not from whether the updates
                        // succeeded.
                        if (callback != null) {
                            if (response.isEnabled()) {
                                callback.onSuccess(null);
                            } else {
                                callback.onFailure(null);
                            }
                        }
                    }
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure(null);
            }
        }
    }

    /*
     * Send Task / Daily Action
     */
    public void sendAction(final String action, final String actionType, final long deadline, final String label) {
        CapLog.debug("CapClient.sendAction called with action: " + action + ", actionType :" + actionType);
        try {
            // Errors are only printed; the caller gets no result.
            CapClientConnector.getInstance().sendAction(action, actionType, deadline, label);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendInstallEvent(final InitCallback callback) {
        CapLog.debug("CapClient.sendInstallEvent called.");

        // Requires a completed initialization and an enabled server setting; otherwise the
        // callback is never called.
        if (!isInitialized() || !isServiceAvailable()) {
            return;
        }

        try {
            // return when in progress
            if (CapDeviceUtil.getInstance().isResetScheduled()) {
                CapLog.debug("CapClient.sendInstallEvent called but in progress found.");
                return;
            }

            // sendInstall returns a reset time that is recorded below as the in-flight marker; the
            // response clears it whether the send succeeded or not.
            long resetTime = CapClientConnector.getInstance().sendInstall(new CapClientConnector.ResponseCallback() {
                public void onResponse(CapResponse response) {
                    try {
                        CapDeviceUtil.getInstance().clearResetTime();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (response.isEnabled()) {
                        try {
                            CapLog.debug("CapClient.sendInstallEvent called succeed.");
                            // The server time is saved only on an enabled response.
                            CapDeviceUtil.getInstance().saveServerTime();
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(null);
                        }
                    }
                }
            });

            // Stored after sendInstall returns, so the marker is set before this method exits and
            // isResetScheduled blocks repeat sends.
            CapDeviceUtil.getInstance().setResetTime(resetTime);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure(null);
            }
        }
    }

    public void sendUUID() {
        CapLog.debug("CapClient.sendUUID called.");
        // Needs the initialized state, an enabled service and a non-empty user id; an empty id
        // leaves the request unsent.
        if (!isInitialized() || !isServiceAvailable() || TextUtils.isEmpty(userId)) {
            return;
        }

        try {
            String advertisingId = CapDeviceUtil.getInstance().getAdvertisingId();
            String uuid = CapDeviceUtil.getInstance().getUuid();

            // Sends both the advertising id and the device UUID in one request.
            CapClientConnector.getInstance().requestUuid(advertisingId, uuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Store Current Activity
     */
    public void setActivity(Activity newActivity) {
        activity = newActivity;
    }

    public void setState(ClientState state) {
        synchronized (this) {
            this.state = state;
        }
    }

    public void setQuests(Map<String, RequestInfo> map) {
        // Keeps the map passed in, not a copy, so later changes through getQuests reach the
        // caller's map too.
        quests = map;
    }

    public void setUserId(String id) {
        userId = id;
    }

    /**
     * The callback replaces any earlier listener, so only the most recent caller gets status and
     * dismiss events.
     */
    public void showContentView(final Activity activity, final String contentId, final boolean useStartupProgressBar, ContentViewCallback callback) {
        contentListener = callback;

        // Fragment and view work has to happen on the UI thread, so the whole build runs in a
        // posted Runnable and failures inside it are only printed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String webUrl = getWebUrl();

                    if (contentView != null) {
                        contentView = null;
                    }

                    // show dialog
                    FragmentManager manager = activity.getFragmentManager();
                    DialogFragment dialog = new ContentViewFragment();

                    Bundle args = new Bundle();
                    args.putString("contentId", contentId);
                    args.putBoolean("useStartupProgressBar", useStartupProgressBar);
                    dialog.setArguments(args);

                    // executePendingTransactions forces the show to finish now; without it
                    // getDialog could still be null on the next line.
                    dialog.show(manager, "cap web view");
                    manager.executePendingTransactions();
                    contentView = (ContentView)dialog.getDialog();

                    // make url
                    int appId = getConfig().getAppId();
                    String queryString = CapWebViewHelper.buildQueryString(activity, appId, webUrl);
                    // The web URL is the start of the address and the helper's query string is
                    // appended straight after it.
                    String url = webUrl + queryString;

                    CapLog.debug("CapClient.showContentView will be loaded with contentId:" + contentId + ", url:" + url);
                    contentView.loadUrl(url);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    public void startInitialization() {
        // Proceeds only from Initializing. NotInitialized, Requesting and Initialzed all return,
        // which stops a second request while one is out.
        if (isInitialized() || ClientState.Initializing != state){
            return;
        }

        setState(ClientState.Requesting);

        requestServerTime(new InitCallback() {
            @Override
            public void onSuccess(Object object) {

                // Set before the follow-up sends, because checkAndSendInstalled and sendUUID both
                // return early unless isInitialized is true.
                setState(ClientState.Initialzed);

                if (isServiceAvailable()) {
                    checkAndSendInstalled();

                    sendUUID();

                    try {
                        // Starts the 30 second foreground throttle from the current server time.
                        lastActiveTime = ServerTimeClock.getInstance().getServerTime();

                        RequestScheduler.getInstance().checkAndRun();
                    } catch (Exception ex) {
                    }

                }

                try {
                    final boolean initialized = isInitialized();
                    if (statusListener != null) {
                        statusListener.onInitialized(initialized);
                    }

                    if (!getConfig().isLoggedIn()) {
                        return;
                    }

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CapSDK.nativeInitializeOnIntialized(initialized);
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object object) {
                // Returning to Initializing lets onApplicationWillEnterForeground call
                // startInitialization again for another attempt.
                setState(ClientState.Initializing);

                final boolean initialized = isInitialized();
                if (statusListener != null) {
                    statusListener.onInitialized(initialized);
                }

                if (!getConfig().isLoggedIn()) {
                    return;
                }

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CapSDK.nativeInitializeOnIntialized(initialized);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false for any id never set. Only ELBEZA_APP_WALL is set in this class, by
     * requestServerTime.
     */
    public boolean isContentEnabled(String contentId) {
        if (contentEnabled.containsKey(contentId)) {
            return contentEnabled.get(contentId);
        }
        return false;
    }

    /*
     * Check And Send Action(Task / Daily)
     */
    public void checkAndDoQuestAction(final String action, final String actionType, final int actionCompleteCount, final String label) {
        CapLog.debug("CapClient.checkAndDoQuestAction called with action: " + action + ", actionType :" + actionType + ", actionCompleteCount :" + actionCompleteCount);

        // Holds the client monitor for the whole check, save and send, so concurrent calls for the
        // same action cannot both create and send it.
        synchronized (CapClient.this) {
            try {
                long last = ServerTimeClock.getInstance().getServerTime();

                RequestInfo quest = getQuests().get(action);
                boolean needSave = false;
                boolean needSend = false;

                // An unknown action always counts as new and is sent; a known one is only renewed
                // when it is a daily entry past its interval.
                if (quest != null) {
                    long ts = quest.getDeadline();
                    long interval = getServerSettings().getExpireIntervalMsec();

                    // "D" marks a daily entry and "T" a task entry, as the log messages below
                    // state.
                    if ("D".equals(quest.getUrl())) {
                        // With interval 86400000 ms, a daily entry whose deadline lies further
                        // back than that against the current server time is dropped and created
                        // again, which starts a new daily count.
                        if (TimeUtil.isOlderThanInterval(ServerTimeClock.getInstance().getServerTime(), ts, interval)) {
                            getQuests().remove(action);
                            needSend = true;
                            CapLog.debug("CapClient.checkAndDoQuestAction DAILY type expired data removed with action: " + action);
                        }
                    }
                } else {
                    needSend = true;
                }

                if (needSend) {
                    // The new entry takes the current server time and the caller's label and
                    // complete count.
                    quest = RequestInfo.create(action, actionType, actionCompleteCount, last, label);
                    getQuests().put(action, quest);
                    needSave = true;
                }

                // Daily rule: the action is sent only on the call where nextRetryCount returns
                // exactly actionCompleteCount. With a complete count of 3, calls that return 1 or
                // 2 do nothing, and once the stored count reaches 3 later calls are skipped until
                // the entry expires.
                if ("D".equals(quest.getUrl())) {
                    if (quest.getRetryCount() < actionCompleteCount) {
                        if (quest.nextRetryCount() == actionCompleteCount) {
                            // replace deadline as current timestamp
                            quest.setDeadline(last);
                            sendAction(action, actionType, quest.getDeadline(), label);
                            // The new count and deadline are saved so a restart does not send the
                            // same daily action again.
                            needSave = true;
                        }
                    } else {
                        CapLog.debug("CapClient.checkAndDoQuestAction DAILY action count exceed and skip actionCount:" + quest.getRetryCount());
                    }
                } else if ("T".equals(quest.getUrl())) {
                    // Task rule: the action is sent once, when its entry is first created; later
                    // calls only log. The count set here is saved only when the entry is new.
                    quest.setRetryCount(1);

                    if (needSend) {
                        sendAction(action, actionType, quest.getTimestamp(), label);
                    } else {
                        CapLog.debug("CapClient.checkAndDoQuestAction TASK type already fired with action: " + action);
                    }
                }

                /*
                 * Store quest data if needed
                 */
                if (needSave) {
                    CapLog.debug("CapClient.checkAndDoQuestAction storeQuestActionData Begin");

                    // Writes the whole quest map, not just the changed entry.
                    SharedDataStore.storeQuestActionData(getQuests());

                    CapLog.debug("CapClient.checkAndDoQuestAction storeQuestActionData Done");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void checkAndSendInstalled() {
        CapLog.debug("CapClient.checkAndSendInstalled called.");
        // Needs the initialized state and an enabled service.
        if (!isInitialized() || !isServiceAvailable()) {
            return;
        }

        try {
            // A device that CapDeviceUtil already reports as initialized skips the send; otherwise
            // the install event goes out with no callback.
            if (CapDeviceUtil.getInstance().isInitialized()) {
                return;
            }

            sendInstallEvent(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new random version 4 UUID string on every call; nothing here stores it.
     */
    public String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /*
     * Get Current Activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Fallback order: config label, then the server's web URL, then in sandbox
     * CapConfig.rpcOverride. An exception leaves whatever value was reached so far, starting from
     * an empty string.
     */
    public String getWebUrl() {
        String webUrl = "";
        try {
            webUrl = getConfig().getLabel();
            if (TextUtils.isEmpty(webUrl)) {
                webUrl = getServerSettings().getWebUrl();
                if (TextUtils.isEmpty(webUrl) && getConfig().isSandbox()) {
                    webUrl = CapConfig.rpcOverride;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return webUrl;
    }

    public InitializeCallback getStatusListener() {
        return statusListener;
    }

    public CapConfig getConfig() {
        return config;
    }

    public ContentView getContentView() {
        return contentView;
    }

    /**
     * Returns "unknown" before initialization. After that it returns "sandbox" unless the config
     * says otherwise, and an exception keeps "sandbox".
     */
    public String getEnvironment() {
        if (!isInitialized()) {
            return "unknown";
        }

        String env = "sandbox";

        try {
            if (!getConfig().isSandbox()) {
                env = "production";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return env;
    }

    /**
     * Get Quest List
     * @return
     */
    public Map<String, RequestInfo> getQuests() {
        return quests;
    }

    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * CapClient Initialize Method
     * @param newActivity
     * @param config
     * @param callback
     */
    public void initialize(final Activity newActivity, final CapConfig config, final InitializeCallback callback) {
        // return when already initialized or initializing
        if (isInitialized() || state != ClientState.NotInitialized) {
            return;
        }

        try {
            // The state changes first, so a repeat call during the restore below is turned away.
            setState(ClientState.Initializing);

            // set activity
            if (newActivity != null) {
                setActivity(newActivity);
            }

            // set config
            this.config = config;

            // set callback
            statusListener = callback;

            SharedDataStore.cleanupLegacyPrefs(newActivity);

            // debug config settings
            if (getConfig().isDebug()) {
                CapLog.debug("CapClient.initialize called with config: " + getConfig().toJson());
            }

            // restore advertisingId
            if (TextUtils.isEmpty(CapDeviceUtil.getInstance().getAdvertisingId())) {
                // An advertising id already held by CapDeviceUtil is kept; the stored value only
                // fills an empty one.
                CapDeviceUtil.getInstance().setAdvertisingId(SharedDataStore.loadAdvertisingId());
            }

            // restore uuid
            String uuid = SharedDataStore.loadFingerprint();
            if (!TextUtils.isEmpty(uuid)) {
                CapDeviceUtil.getInstance().setUuid(uuid);
            }

            // restore expireIntervalMsec
            long millis = SharedDataStore.loadResetInterval();
            // A stored interval of zero or less leaves the default in ServerSettings.
            if (millis > 0) {
                getServerSettings().setExpireIntervalMsec(millis);
            }

            // restore userid
            setUserId(SharedDataStore.loadUserId());

            // restore quest
            setQuests(SharedDataStore.loadQuestActionData());

            // The state is Initializing by now, so the server request goes out; its result reaches
            // the callback through statusListener.
            startInitialization();
        } catch (Exception ex) {
            // On a failure during restore the client is reset so a later initialize call can start
            // again.
            setState(ClientState.NotInitialized);
            ex.printStackTrace();
            try {
                // Since the state was just set to NotInitialized this is false, so the callback
                // and the native hook are told initialization failed.
                final boolean initialized = isInitialized();
                if (callback != null) {
                    callback.onInitialized(initialized);
                }

                if (getConfig().isLoggedIn() && activity != null) {
                    // if login, then use main thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CapSDK.nativeInitializeOnIntialized(initialized);
                        }
                    });
                }

                if (isInitialized()){
                    return;
                }

                // Clears the activity, config and listener so nothing from the failed attempt
                // carries over.
                activity = null;
                this.config   = new CapConfig();
                statusListener  = null;
            } catch (Exception err){
            }

        }
    }

    public boolean isServiceAvailable() {
        // Availability comes only from the server settings, which requestServerTime fills from the
        // last enabled response.
        return getServerSettings().isEnabled();
    }

    public boolean isInitialized() {

        synchronized (this) {
            // Both the Initialzed state and a stored activity are needed; initializing with a null
            // activity never counts as initialized.
            return (state == ClientState.Initialzed) && (activity != null);
        }
    }

    public void onApplicationDidEnterBackground() {
        try {
            if (!isInitialized()) {
                return;
            }

            if (!isServiceAvailable()) {
                CapLog.debug("CapClient.onApplicationDidEnterBackground called but sevice not available!");
                return;
            }

            if (contentView != null) {
                // Passes the background event on to the open web content before the time is
                // recorded.
                CapWebViewHelper.callOnApplicationDidEnterBackground(contentView.getWebView());
            }

            // set server side time when in background
            backgroundTime = ServerTimeClock.getInstance().getServerTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onApplicationWillEnterForeground() {
        try {
            // While initialization is still pending, a foreground event is the retry point;
            // startInitialization only acts if the state is Initializing.
            if (!isInitialized()) {
                startInitialization();
                return;
            }

            if (!isServiceAvailable()) {
                CapLog.debug("CapClient.onApplicationWillEnterForeground called but sevice not available!");
                return;
            }

            if (contentView != null) {
                CapWebViewHelper.callOnApplicationWillEnterForeground(contentView.getWebView());
            }

            long foregroundTime = ServerTimeClock.getInstance().getServerTime();
            // Refreshes only after more than 30000 ms of server time since the last active time.
            // With the last time at 100000, a foreground at 125000 skips the refresh and one at
            // 131000 runs it.
            if ((foregroundTime - lastActiveTime) > 30 * 1000L) {
                try {
                    checkAndSendInstalled();
                    sendUUID();

                    // No callback is passed, so the refreshed settings are applied without
                    // notifying anyone.
                    requestServerTime(null);

                    RequestScheduler.getInstance().checkAndRun();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Updated in finally so a failed refresh still starts a new 30 second window
                    // and is not retried on every resume.
                    lastActiveTime = foregroundTime;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Trigger Dismissed Callback
     */
    public void onContentViewDismissed(final String contentId, final int responseCode) {
        CapLog.debug("CapClient.onContentViewDismissed called with contentId: " + contentId + ", responseCode: " + responseCode);

        // Cleared first so getContentView returns null before any listener or native code runs.
        contentView = null;

        if (contentListener != null) {
            contentListener.onDismissed(contentId, responseCode);
        }

        try {
            // As with the status change, the native dismissal callback is only posted when the
            // config reports a login and an activity is set.
            if (!getConfig().isLoggedIn()) {
                return;
            }

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CapSDK.nativeContentViewOnContentDismissed(contentId, responseCode);
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
