/*
 * Exposes one check to JavaScript as RNUtilModule: whether the Android user this process runs as
 * has serial number 0. The answer is sent back as the string SUCCESS or FAILED rather than as a
 * boolean.
 */
package jp.ralvinia.purenista;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.concurrent.atomic.AtomicBoolean;

public class RNUtilModule extends ReactContextBaseJavaModule {
  private final String SUCCESS = "SUCCESS";
  private final String FAILED = "FAILED";

  private static ReactApplicationContext reactContext;

  RNUtilModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  private String getResultString(boolean isSuccess) {
    return isSuccess ? SUCCESS : FAILED;
  }


  @Override
  public String getName() {
    return "RNUtilModule";
  }

  @ReactMethod
  public void isAdminUserOnlyForAndroid(Promise promise) {
    // The serial number comes from UserManager for this process's own user handle; the UID is read
    // only so that it can be logged.
    UserManager mUserManager = (UserManager) reactContext.getSystemService(Context.USER_SERVICE);
    UserHandle mUserHandle = Process.myUserHandle();

    AtomicBoolean isAdministrator = new AtomicBoolean(false);
    int UID = Process.myUid();

    Log.d("ContentValues", "uid          : " + UID);
    Log.d("ContentValues", "serialNumber : " + mUserManager.getSerialNumberForUser(mUserHandle));
    // Read again after logging; only this stored value decides the result.
    long userSerialNumber = mUserManager.getSerialNumberForUser(mUserHandle);
    Log.d("ContentValues", "userSerialNumber = " + userSerialNumber);
    // Only serial 0 gives SUCCESS; any other value, such as 10, gives FAILED.
    if (0 == userSerialNumber) {
      isAdministrator.set(true);
    } else {
      isAdministrator.set(false);
    }
    promise.resolve(getResultString(isAdministrator.get()));
  }
}
