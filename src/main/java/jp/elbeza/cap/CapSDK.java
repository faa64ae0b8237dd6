/*
 * Static entry point that the host app calls to initialize the SDK, register a user, report
 * actions and open content views; every call runs guard checks and then forwards to the CapClient
 * singleton. A failed check throws a bare Exception that the same method catches, so callers never
 * see errors. Boolean queries return false on failure, and methods that take a callback report
 * failure through it. Content checks, content views and user sync need a completed initialize;
 * performAction checks only for a user id.
 */
package jp.elbeza.cap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import jp.elbeza.cap.client.CapClient;
import jp.elbeza.cap.client.CapDeviceUtil;
import jp.elbeza.cap.client.SharedDataStore;
import jp.elbeza.cap.request.RequestQueue;
import jp.elbeza.cap.util.CapLog;

public class CapSDK {

    /**
     * Checks the default content: the empty id is mapped to ELBEZA_APP_WALL by canOpenContentView.
     */
    public static boolean canOpenDefaultContentView() {
        return canOpenContentView("");
    }

    /**
     * Returns true only when the SDK is initialized, the service is available, at least one of the
     * advertising id and the device uuid is non-empty, and CapClient reports the content enabled.
     * Any failed step jumps to the empty catch with result still false.
     */
    public static boolean canOpenContentView(String contentId) {
        boolean result = false;
        CapLog.debug(
                "CapSDK.canOpenContentView called with contentId:" + contentId);
        try {
            if (!CapClient.getInstance().isInitialized()) {
                CapLog.debug(
                        "CapSDK.canOpenContentView called but init check error!");
                throw new Exception();
            }
            if (CapClient.getInstance().isServiceAvailable()) {
                if (TextUtils.isEmpty(CapDeviceUtil.getInstance().getAdvertisingId())
                    && TextUtils.isEmpty(CapDeviceUtil.getInstance().getUuid())) {
                    CapLog.debug(
                            "CapSDK.canOpenContentView called but uuid and fprint both are null error.");
                    throw new Exception();
                }
                // A null or empty id falls back to the app wall id, the same default
                // showContentView uses.
                String targetId = TextUtils.isEmpty(contentId) ? "ELBEZA_APP_WALL" : contentId;
                result = CapClient.getInstance().isContentEnabled(targetId);
            } else {
                CapLog.debug(
                        "CapSDK.canOpenContentView called but sevice not available!");
                throw new Exception();
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the early throws, so the final result is always
            // logged.
            CapLog.debug(
                    "CapSDK.canOpenContentView called returned with contentId:"
                            + contentId + " and returned " + result);
        }
        return result;
    }

    /**
     * Loads the advertising id first and initializes CapClient only from its callback, so a
     * successful result reaches the listener through CapClient, not here. config must be non-null
     * because the log call reads it before the try block. Calling again after a successful
     * initialization reports failure instead of initializing again.
     */
    public static void initialize(
            final Activity activity, final CapConfig config, final InitializeCallback listener) {
        CapLog.info("CapSDK for Android version 1.1.0(1010), aes security patched.");
        CapLog.debug(
                "CapSDK.initialize called with appid: " + config.getAppId() + ", debug:"
                        + config.isDebug() + ", sandbox:" + config.isSandbox());
        try {
            if (CapClient.getInstance().isInitialized()) {
                CapLog.debug(
                        "CapSDK.initialize called but init check error!");
                throw new Exception();
            }
            // When activity is null, the activity stored in CapClient is used for the advertising
            // id lookup; CapClient.initialize still receives the argument as given.
            CapDeviceUtil.getInstance().loadAdvertisingId(
                    activity == null ? CapClient.getInstance().getActivity() : activity,
                    new CapDeviceUtil.LoadCallback() {
                        @Override
                        public void onResult(boolean isLoaded) {
                            try {
                                CapClient.getInstance().initialize(activity, config, listener);
                            } catch (Exception e) {
                                // Inside the callback the outer catch can't see it, so the listener
                                // is told here.
                                if (listener != null) {
                                    listener.onInitialized(false);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // On failure the listener is told, and so is the native side when the stored config is
            // logged in. That step has its own try so a failure reading the stored config cannot
            // escape initialize.
            if (listener != null) {
                listener.onInitialized(false);
            }
            try {
                if (CapClient.getInstance().getConfig().isLoggedIn()) {
                    nativeInitializeOnIntialized(false);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * True when advertising limit tracking is off; any exception while reading it yields false.
     */
    public static boolean isAdSupportEnabled() {
        boolean result = false;
        try {
            if (!CapDeviceUtil.getInstance().isAdLimitTracking()) {
                result = true;
            }
            CapLog.debug(
                    "CapSDK.isAdSupportEnabled callend and supportedAds:" + result);
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isInitialized() {
        boolean result = false;
        try {
            result = CapClient.getInstance().isInitialized();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Lifecycle hooks that forward to CapClient and ignore any exception.
     */
    public static void onEnterBackground() {
        CapLog.debug("CapSDK.onApplicationDidEnterBackground called");
        try {
            CapClient.getInstance().onApplicationDidEnterBackground();
        } catch (Exception e) {
        }
    }

    public static void onEnterForeground() {
        CapLog.debug("CapSDK.onApplicationWillEnterForeground called");
        try {
            CapClient.getInstance().onApplicationWillEnterForeground();
        } catch (Exception e) {
        }
    }

    /**
     * Forwards a quest action only when a user id is set and the service is available; unlike the
     * other calls it does not check isInitialized. A failed check drops the action and tells the
     * caller nothing.
     */
    public static void performAction(
            String actionName, String actionCategory, int completeCount) {
        CapLog.debug(
                "CapSDK.performAction called with action:" + actionName + ", actionType:"
                        + actionCategory);
        try {
            if (TextUtils.isEmpty(CapClient.getInstance().getUserId())) {
                CapLog.debug(
                        "CapSDK.performAction called but init check error! (userid is null)");
                throw new Exception();
            }
            if (CapClient.getInstance().isServiceAvailable()) {
                CapClient.getInstance().checkAndDoQuestAction(actionName, actionCategory, completeCount, "");
            } else {
                CapLog.debug(
                        "CapSDK.performAction called but sevice not available!");
                throw new Exception();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resends user and device data through sendUUID; needs both a completed initialize and a
     * non-empty user id.
     */
    public static void sendUserAndDeviceInfo() {
        CapLog.debug("CapSDK.sendUserAndDeviceInfo called");
        try {
            if (!CapClient.getInstance().isInitialized() || TextUtils
                    .isEmpty(CapClient.getInstance().getUserId())) {
                CapLog.debug(
                        "CapSDK.sendUserAndDeviceInfo called but init check error!");
                throw new Exception();
            }
            if (CapClient.getInstance().isServiceAvailable()) {
                CapClient.getInstance().sendUUID();
            } else {
                CapLog.debug(
                        "CapSDK.sendUserAndDeviceInfo called but sevice not available!");
                throw new Exception();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passing the current id again does nothing. The old id is read before the new one is stored;
     * when it is non-empty, obsolete preferences are removed, quests are reloaded and the pending
     * request queue is emptied. Only then does the new id take effect.
     */
    public static void setUserId(String userId) {
        CapLog.debug("CapSDK.setUserId called with userId:" + userId);
        try {
            if (CapClient.getInstance().getUserId().equals(userId)) {
                throw new Exception();
            }
            // A different user was already set: reset the stored state of the previous one
            if (!TextUtils.isEmpty(CapClient.getInstance().getUserId())) {
                SharedDataStore.removeObsoletePrefs();
                CapClient.getInstance().setQuests(SharedDataStore.loadQuestActionData());
                RequestQueue.getInstance().clear();
            }
            // The new id is kept in memory and persisted even when the SDK is not initialized yet
            // or the id is empty; only the sendUUID step below depends on those checks.
            CapClient.getInstance().setUserId(userId);
            SharedDataStore.storeUserId(userId);
            if (!CapClient.getInstance().isInitialized() || TextUtils.isEmpty(userId)) {
                CapLog.debug(
                        "CapSDK.setUserId called but init check error!");
                throw new Exception();
            }
            if (CapClient.getInstance().isServiceAvailable()) {
                CapClient.getInstance().sendUUID();
            } else {
                CapLog.debug(
                        "CapSDK.setUserId called but sevice not available!");
                throw new Exception();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null activity is allowed when CapClient already holds one; a non-null activity replaces
     * the stored one before the view opens. Every failed check, including disabled content, ends
     * in onDismissed with status -1.
     */
    public static void showContentView(
            Activity activity, String contentId, boolean showDetail, ContentViewCallback callback) {
        CapLog.debug(
                "CapSDK.showContentView called with contentId: " + contentId
                        + ", activity :" + activity);
        try {
            if (!CapClient.getInstance().isInitialized()) {
                CapLog.debug(
                        "CapSDK.showContentView called but init check error!");
                throw new Exception();
            }
            if (CapClient.getInstance().isServiceAvailable()) {
                String targetId;
                if (TextUtils.isEmpty(contentId)) {
                    targetId = "ELBEZA_APP_WALL";
                } else {
                    targetId = contentId;
                }
                if (CapClient.getInstance().isContentEnabled(targetId)) {
                    if (activity == null && CapClient.getInstance().getActivity() == null) {
                        CapLog.debug(
                                "CapSDK.showContentView called but activity is null");
                        throw new Exception();
                    }
                    if (activity != null) {
                        CapClient.getInstance().setActivity(activity);
                    }
                    CapClient.getInstance()
                            .showContentView(
                                    CapClient.getInstance().getActivity(), targetId, showDetail,
                                    callback);
                } else {
                    CapLog.debug(
                            "CapSDK.showContentView called but non-available content");
                    throw new Exception();
                }
            } else {
                CapLog.debug(
                        "CapSDK.showContentView called but sevice not available!");
                throw new Exception();
            }
        } catch (Exception e) {
            if (callback != null) {
                // Reports the contentId as passed, not the resolved target id, so a null or empty
                // argument is reported unchanged.
                callback.onDismissed(contentId, -1);
            }
        }
    }

    /**
     * Passes a null activity, so it works only when CapClient already holds an activity.
     */
    public static void showDefaultContentView(ContentViewCallback callback) {
        showContentView(null, "ELBEZA_APP_WALL", true, callback);
    }

    /**
     * Implemented outside Java through JNI; within this class only nativeInitializeOnIntialized is
     * called, from the initialize failure path.
     */
    public static native void nativeContentViewOnContentDismissed(
            String contentId, int status);

    public static native void nativeContentViewOnContentStatusChanged(
            String contentId, int status);

    public static native void nativeInitializeOnIntialized(boolean status);

    public static native void nativeInitializeOnLogged(String message);

    public static native void nativeSetActivity(Context activity);
}
