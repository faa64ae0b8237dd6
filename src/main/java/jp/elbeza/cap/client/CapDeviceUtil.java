/*
 * Keeps the device identifiers the connector sends: the advertising id, the uuid and an optional
 * reset time. The advertising id is loaded on a background thread through reflection, so a missing
 * advertising library only makes the load fail. The uuid is set by the app and persisted.
 * isInitialized and saveServerTime use a stored server time as the marker that the client has
 * synced before.
 */
package jp.elbeza.cap.client;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

import jp.elbeza.cap.util.CapLog;

public class CapDeviceUtil {

  public interface LoadCallback {
    void onResult(boolean isLoaded);
  }

  private static CapDeviceUtil instance = null;

  public synchronized static CapDeviceUtil getInstance() {
    if (instance == null) {
      instance = new CapDeviceUtil();
    }
    return instance;
  }

  private boolean loaded = false;
  /**
   * -1 means no reset is scheduled; any value of zero or more counts as scheduled.
   */
  private long resetTimeMsec = -1;
  /**
   * Both identifiers start empty, so requests sent before loading carry empty strings.
   */
  private String uuid = "";
  private boolean adLimitTracking = false;
  private String advertisingId = "";

  private CapDeviceUtil setAdLimitTracking(boolean adl) {
    adLimitTracking = adl;
    return this;
  }

  public void clearResetTime() {
    setResetTime(-1);
  }

  public String getAdvertisingId() {
    return advertisingId;
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * Reads storage only while not yet loaded; once a stored value above zero is seen, true is
   * cached and storage is not read again.
   */
  public boolean isInitialized() {
    if (!loaded) {
      long svt = SharedDataStore.loadInstalledTime();
      loaded = svt > 0L;
    }
    return loaded;
  }

  public boolean isResetScheduled() {
    return resetTimeMsec >= 0L;
  }

  public boolean isAdLimitTracking() {
    return adLimitTracking;
  }

  /**
   * Each call starts a new thread, and the callback runs on it after the in-memory id is set. If
   * the advertising class or its methods are missing or throw, the callback gets false and the
   * previous id stays.
   */
  public void loadAdvertisingId(final Context context, final LoadCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        String aid = "";
        boolean limitAdTracking = false;
        try {
          //Class#forName(AdvertisingIdClient)
          Class<?> clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
          //AdvertisingIdClient.getAdvertisingIdInfo(Context)
          Method getAdvertisingIdInfo = clazz.getMethod("getAdvertisingIdInfo", Context.class);
          if (getAdvertisingIdInfo == null) {
            throw new NullPointerException();
          }
          Object idInfo = getAdvertisingIdInfo.invoke(getAdvertisingIdInfo, context);
          if (idInfo == null) {
            throw new NullPointerException();
          }
          //AdvertisingIdInfo#getId()
          Method getId = idInfo.getClass().getMethod("getId");
          //AdvertisingIdInfo#isLimitAdTrackingEnabled()
          Method isLimitAdTrackingEnabled = idInfo.getClass().getMethod("isLimitAdTrackingEnabled");
          if(getId == null || isLimitAdTrackingEnabled == null) {
            throw new NullPointerException();
          }
          //AdvertisingIdInfo.getId()
          aid = (String) getId.invoke(idInfo);
          //AdvertisingIdInfo.isLimitAdTrackingEnabled()
          limitAdTracking = ((Boolean) isLimitAdTrackingEnabled.invoke(idInfo)).booleanValue();
          // With limited ad tracking, an empty id is kept both in memory and in storage.
          CapDeviceUtil.getInstance().setAdLimitTracking(limitAdTracking);
          // with limited ad tracking an empty id is kept
          if (limitAdTracking) {
            aid = "";
          }
          CapDeviceUtil.getInstance().setAdvertisingId(aid);
          // Storage is written only when the stored id differs from the new one.
          if (!SharedDataStore.loadAdvertisingId().equals(aid)) {
            SharedDataStore.storeAdvertisingId(aid);
          }
          if (callback != null) {
            callback.onResult(true);
          }
        } catch (Exception ex) {
          if (callback != null) {
            callback.onResult(false);
          }
        } finally {
          CapLog.debug("CapDeviceUtil.loadAdvertisingId called and result advertisingId: " + aid + " isLAT :" + limitAdTracking);
        }
      }
    }).start();
  }

  public CapDeviceUtil setAdvertisingId(String adId) {
    advertisingId = adId;
    return this;
  }

  /**
   * Also writes the value to storage on every call.
   */
  public CapDeviceUtil setUuid(String uuid) {
    this.uuid = uuid;
    SharedDataStore.storeFingerprint(uuid);
    return this;
  }

  /**
   * Saving any positive server time makes isInitialized return true from then on.
   */
  public void saveServerTime() {
    try {
      long svt = ServerTimeClock.getInstance().getServerTime();
      SharedDataStore.storeInstalledTime(svt);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Falls back to "en" when the config value is empty or reading it throws.
   */
  public String getLanguage() {
    try {
      if (!TextUtils.isEmpty(CapClient.getInstance().getConfig().getLanguage())) {
        return CapClient.getInstance().getConfig().getLanguage();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "en";
  }

  public void setResetTime(long time) {
    resetTimeMsec = time;
  }
}
