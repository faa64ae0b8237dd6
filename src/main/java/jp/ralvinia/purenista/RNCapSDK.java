/*
 * Exposes CapSDK to JavaScript as the RNCapSDK module by forwarding each call to a static CapSDK
 * method or to a chain starting at CapClient.getInstance(). Boolean results go back as the strings
 * SUCCESS or FAILED. Each getter wrapped in try/catch seeds an atomic holder with a default and
 * overwrites it on success. On any exception it prints the stack trace and resolves the default
 * instead of rejecting. startService is the one method that reads the static context, to get the
 * current activity.
 */
package jp.ralvinia.purenista;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.elbeza.cap.CapSDK;

public class RNCapSDK extends ReactContextBaseJavaModule {
  /**
   * SUCCESS and FAILED are the only two strings the boolean-reporting methods resolve with.
   */
  private final String SUCCESS = "SUCCESS";
  private final String FAILED = "FAILED";

  /**
   * Static: each new instance replaces it for all instances, and startService takes the current
   * activity from whatever value was stored last.
   */
  private static ReactApplicationContext reactContext;

  RNCapSDK(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  private String getResultString(boolean isSuccess) {
    return isSuccess ? SUCCESS : FAILED;
  }

  @ReactMethod
  public void adSupportEnabled(Promise promise) {
    promise.resolve(getResultString(CapSDK.isAdSupportEnabled()));
  }

  @ReactMethod
  public void appid(Promise promise) {
    // Starts at 0, which is the value resolved if the lookup throws; the cast sends it as a
    // double, so 0 reaches JavaScript as the number 0.
    AtomicInteger res = new AtomicInteger(0);
    try {
      res.set(jp.elbeza.cap.client.CapClient.getInstance().getConfig().getAppId());
    } catch (Exception e) {
      e.printStackTrace();
    }
    promise.resolve((double) res.get());
  }

  @ReactMethod
  public void checkAndSendInstalled() {
    CapSDK.sendUserAndDeviceInfo();
  }

  @ReactMethod
  public void getLangCode(Promise promise) {
    // An empty string is the fallback here, as in getUserID and getWebUrl.
    AtomicReference<String> res = new AtomicReference<String>("");
    try {
      res.set(jp.elbeza.cap.client.CapClient.getInstance().getConfig().getLanguage());
    } catch (Exception e) {
      e.printStackTrace();
    }
    promise.resolve(res.get());
  }

  @Override
  public String getName() {
    return "RNCapSDK";
  }

  @ReactMethod
  public void getUserID(Promise promise) {
    AtomicReference<String> res = new AtomicReference<String>("");
    try {
      res.set(jp.elbeza.cap.client.CapClient.getInstance().getUserId());
    } catch (Exception e) {
      e.printStackTrace();
    }
    promise.resolve(res.get());
  }

  @ReactMethod
  public void getWebUrl(Promise promise) {
    AtomicReference<String> res = new AtomicReference<String>("");
    try {
      res.set(jp.elbeza.cap.client.CapClient.getInstance().getWebUrl());
    } catch (Exception e) {
      e.printStackTrace();
    }
    promise.resolve(res.get());
  }

  @ReactMethod
  public void isInitialized(Promise promise) {
        promise.resolve(getResultString(CapSDK.canOpenDefaultContentView()));
  }

  @ReactMethod
  public void isInstalled(Promise promise) {
    // Defaults to false, so a thrown exception reports FAILED.
    AtomicBoolean isInstalled = new AtomicBoolean(false);
    try {
      isInstalled.set(CapSDK.isInitialized());
    } catch (Exception e) {
      e.printStackTrace();
    }
    promise.resolve(getResultString(isInstalled.get()));
  }

  @ReactMethod
  public void isSandbox(Promise promise) {
    // Defaults to true, so a thrown exception reports SUCCESS, the opposite of isInstalled's
    // fallback.
    AtomicBoolean isSandbox = new AtomicBoolean(true);
    try {
      isSandbox.set(jp.elbeza.cap.client.CapClient.getInstance().getConfig().isSandbox());
    } catch (Exception e) {
      e.printStackTrace();
    }
    promise.resolve(getResultString(isSandbox.get()));
  }

  @ReactMethod
  public void onApplicationDidEnterBackground() {
    CapSDK.onEnterBackground();
  }

  @ReactMethod
  public void onApplicationWillEnterForeground() {
    CapSDK.onEnterForeground();
  }

  @ReactMethod
  public void sendAction(String action, String actionType, int completeCount, String _options) {
        Log.d("sendAction", "action : " + action);
        Log.d("sendAction", "actionType : " + actionType);
        Log.d("sendAction", "actionCompleteCount : " + completeCount);

    CapSDK.performAction(action,actionType, completeCount);
  }

  @ReactMethod
  public void setUserID(String userId) {
    CapSDK.setUserId(userId);
  }

  @ReactMethod
  public void showContentView(Promise promise) {
        // Both callbacks resolve SUCCESS, so the promise settles when either fires, and JavaScript
        // learns neither the URL nor the status code or dismiss reason.
        CapSDK.showDefaultContentView(new jp.elbeza.cap.ContentViewCallback() {
            @Override
            public void onStatusChanged(String contentUrl, int contentStatusCode) {
                Log.d("showContentView", "onContentViewStatusChanged : " + contentUrl + ", " + contentStatusCode);
                promise.resolve(SUCCESS);
            }
            @Override
            public void onDismissed(String contentUrl, int dismissReason) {
                Log.d("showContentView", "onContentViewDismissed : " + contentUrl + ", " + dismissReason);
                promise.resolve(SUCCESS);
            }
        });
    }


  @ReactMethod
  public void startService(ReadableMap config) {
    String lcode = config.getString("lang");
    // appid is read as a double and truncated by intValue, so 1234.9 becomes 1234.
    Double appid = config.getDouble("appid");
    String appsecret = config.getString("secret");
    Boolean sandbox = config.getBoolean("sandbox");
    // Logging is on only when logLevel is exactly 3; any other value, such as 2 or 4, turns it
    // off.
    Boolean logging = config.getInt("logLevel") == 3;

    jp.elbeza.cap.CapConfig capConfig = jp.elbeza.cap.CapConfig.create(lcode, appid.intValue(), appsecret, sandbox, logging);

    Activity activity = reactContext.getCurrentActivity();

    Log.d("startService", "activity : " + activity);
    // Without a current activity or its application context the method returns before either SDK
    // call.
    if (activity == null || activity.getApplicationContext() == null) {
      return;
    }

    // This call must succeed before CapSDK.initialize runs; if it throws, initialization is skipped
    // entirely.
    try {
      jp.elbeza.cap.client.CapClient.getInstance().setActivity(activity);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    // The listener only logs, and startService takes no promise, so JavaScript gets no signal when
    // initialization finishes.
    CapSDK.initialize(activity, capConfig, new jp.elbeza.cap.InitializeCallback() {
        @Override
        public void onLogged(String message) {
          Log.d("CapSDK", "initialize::onLogged : " + message);
        }
        @Override
        public void onInitialized(final boolean success) {
          Log.d("CapSDK", "initialize::onInitialized : " + success);
        }
      });
  }
}
