/*
 * Builds and posts signed requests to the remote API and turns the replies into callback results.
 * Every request starts from the same base map of server version, transaction id, server-clock time
 * and app id. sendRequest and sendTransaction then add a one-time password derived from the
 * transaction id and time, copy in the caller's parameters, and hand HttpUtil an ordered list of
 * keys to secure, built by mergeKeys. Relative paths are resolved against the sandbox or
 * production host. Each public entry point catches its own exceptions, and where a callback is
 * given, most outcomes reach it exactly once with a result code.
 */
package jp.elbeza.cap.client;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.client.CapConstants.ParamKeys;
import jp.elbeza.cap.client.CapConstants.Schemes;
import jp.elbeza.cap.request.CapExtendedResponse;
import jp.elbeza.cap.request.CapResponse;
import jp.elbeza.cap.request.HttpUtil;
import jp.elbeza.cap.request.Request;
import jp.elbeza.cap.request.RequestOptions;
import jp.elbeza.cap.request.ResponseListener;
import jp.elbeza.cap.client.crypto.CapCipher;
import jp.elbeza.cap.client.crypto.HashUtil;
import jp.elbeza.cap.util.CapLog;
import jp.elbeza.cap.util.JsonUtils;
import jp.elbeza.cap.util.TimeUtil;

public class CapClientConnector {

  /**
   * Created lazily by the synchronized getInstance, so one connector is shared process-wide.
   */
  private static CapClientConnector instance = null;

  /**
   * Orders the keys to secure. The four base keys always come first. Then come user, otp and uuid,
   * in that fixed order, when requestKeys holds them. Last come the remaining secureKeys in their
   * own order. Example: request keys that include user, otp, uuid and action, with secureKeys =
   * [user, uuid, action], give [sver, txid, txtime, appid, user, otp, uuid, action]; otp is
   * secured even though secureKeys omitted it.
   */
  private List<String> mergeKeys(Collection<String> requestKeys, Collection<String> secureKeys) {
    List<String> baseKeys = Arrays.asList(ParamKeys.serverVersion, ParamKeys.txId, ParamKeys.txTime, ParamKeys.appId);
    List<String> identityKeys = Arrays.asList(ParamKeys.user, ParamKeys.otp, ParamKeys.uuid);
    // targetList is a mutable copy of secureKeys, so matched keys can be removed without touching
    // the caller's collection; the copy is made outside the try, so a null secureKeys throws to the
    // caller.
    List<String> targetList = new ArrayList<>();
    // the first case.
    targetList.addAll(secureKeys);
    List<String> totalList = new ArrayList<>();
    try {
      // fixed case
      totalList.addAll(baseKeys);
      // second case
      for (String item : identityKeys) {
        if (requestKeys.contains(item)) {
          if (!totalList.contains(item)) {
            totalList.add(item);
          }
          // remove drops only the first occurrence, and a key from identityKeys that secureKeys names
          // but requestKeys lacks is never removed here, so it is still appended at the end.
          targetList.remove(item);
        }
      }
      // third case
      totalList.addAll(targetList);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Base keys that also appear in secureKeys are not filtered out, so they appear twice in the
    // result.
    return totalList;
  }

  /**
   * Picks the sandbox host when the client config says so and the production host otherwise; if
   * reading the config throws, the sandbox host is returned.
   */
  public String getBaseUrl() {
    try {
      return CapClient.getInstance().getConfig().isSandbox() ? CapConfig.alphaHost : CapConfig.host;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return CapConfig.alphaHost;
  }

  public String getCapBaseUrl() {
    return Schemes.httpsScheme + getBaseUrl() + "/cap";
  }

  public synchronized static CapClientConnector getInstance() {
    if (instance == null) {
      instance = new CapClientConnector();
    }
    return instance;
  }

  /**
   * Paths that don't start with an http or https scheme are appended to the cap base, so
   * "/rpc/client/uuid" becomes a full https URL; absolute URLs pass through unchanged. A null
   * argument throws.
   */
  private String toAbsoluteUrl(String uriString) {
    String baseUrl = uriString;
    if (!baseUrl.startsWith(Schemes.httpScheme) && !baseUrl.startsWith(Schemes.httpsScheme)) {
      return getCapBaseUrl() + baseUrl;
    }
    return baseUrl;
  }

  /**
   * Sends the user id, aid as uuid and fprint as fingerprint through the queued path, with user
   * and uuid secured and an otp appended. Build failures are only printed, so nothing is reported
   * back.
   */
  public void requestUuid(final String aid, final String fprint) {
    try {
      Map<String, Object> requestParameters = new HashMap<>();
      requestParameters.put(ParamKeys.user, CapClient.getInstance().getUserId());
      requestParameters.put(ParamKeys.uuid, aid);
      requestParameters.put(ParamKeys.fingerprint, fprint);
      List<String> secureParameters = Arrays.asList(ParamKeys.user, ParamKeys.uuid);
      sendQueued(HttpUtil.getInstance().nextId(), RequestOptions.RunMode.runOnceImmediately, "/rpc/client/uuid", requestParameters, secureParameters, new ResponseCallback() {
        @Override
        public void onResponse(CapResponse capResponse) {
          capResponse.isEnabled();
        }
      });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public interface ServerTimeCallback {
    void onServerTime(CapExtendedResponse capResponse);
  }

  /**
   * Values keep their types here (int, String, long), unlike caller parameters, which sendRequest
   * and sendTransaction turn into strings.
   */
  private Map<String, Object> buildBaseParams(final int sver, final String txId, long ctime, int appId) {
    Map<String, Object> result = new HashMap<>();
    try {
      result.put(ParamKeys.serverVersion, sver);
      result.put(ParamKeys.txId, txId);
      result.put(ParamKeys.appId, appId);
      result.put(ParamKeys.txTime, ctime);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Asks the server for its time over the plain postDefault path, with no otp and no secured keys.
   * The callback may be null. Otherwise it gets the parsed reply, SuccessButExceptionFail when the
   * body can't be parsed, UnknownFail when the post fails, or ServerFail when building the request
   * throws.
   */
  public void requestServerTime(final ServerTimeCallback callback) {
    try {
      // Before any server time has been set, this clock returns device time.
      long ctime = ServerTimeClock.getInstance().getServerTime();
      String txId = CapClient.getInstance().generateUuid();
      final int sver = 1010;
      int appId = CapClient.getInstance().getConfig().getAppId();
      String lang = CapClient.getInstance().getConfig().getLanguage();
      String optional = "";
      // Best effort: any failure leaves optional empty, and the opt key is then omitted. It
      // carries the advertising id under uuid and the stored uuid under fingerprint, as JSON
      // encrypted with the config secret.
      try {
        String advertisingId = CapDeviceUtil.getInstance().getAdvertisingId();
        String fingerPrint = CapDeviceUtil.getInstance().getUuid();
        Map<String, Object> optData = new HashMap<>();
        optData.put(ParamKeys.uuid, advertisingId);
        optData.put(ParamKeys.fingerprint, fingerPrint);
        String jsonString = JsonUtils.toJson(optData);
        optional = CapCipher.encrypt(CapClient.getInstance().getConfig().getSecret(), jsonString);
      } catch (Exception ex) {
      }

      Map<String, Object> requestParameters = buildBaseParams(sver, txId, ctime, appId);
      requestParameters.put(ParamKeys.language, lang);
      if (!TextUtils.isEmpty(optional)) {
        requestParameters.put(ParamKeys.optional, optional);
      }
      String requestUri = getCapBaseUrl() + "/rpc/client/servertime";
      HttpUtil.getInstance().postDefault(requestUri, requestParameters, new ResponseListener() {
        @Override
        public void onFailure(int code) {
          if (callback != null) {
            callback.onServerTime(CapExtendedResponse.fromReason(CapResponse.ResultCode.UnknownFail));
          }
        }

        @Override
        public void onSuccess(int code, String body) {
          CapExtendedResponse capResponse = null;
          try {
            capResponse = CapExtendedResponse.parseMap(JsonUtils.parseJsonMap(body));
          } catch (Exception ex) {
            capResponse = CapExtendedResponse.fromReason(CapResponse.ResultCode.SuccessButExceptionFail);
          } finally {
            if (callback != null) {
              callback.onServerTime(capResponse);
            }
          }
        }
      });
    } catch (Exception ex) {
      if (callback != null) {
        callback.onServerTime(CapExtendedResponse.fromReason(CapResponse.ResultCode.ServerFail));
      }
    }
  }

  /**
   * Queues a user action that retries until done, with no callback; user, uuid and action are
   * secured and an otp is added. optionParam is sent only when non-null.
   */
  public void sendAction(String userAction, String resetType, long fireTimeMsec, String optionParam) {
    try {
      String advertisingId = CapDeviceUtil.getInstance().getAdvertisingId();
      String fingerPrint = CapDeviceUtil.getInstance().getUuid();
      Map<String, Object> parameters = new HashMap<>();
      parameters.put(ParamKeys.user, CapClient.getInstance().getUserId());
      parameters.put(ParamKeys.uuid, advertisingId);
      parameters.put(ParamKeys.fingerprint, fingerPrint);
      parameters.put(ParamKeys.accessTime, fireTimeMsec);
      parameters.put(ParamKeys.action, userAction);
      if (optionParam != null) {
        parameters.put(ParamKeys.optionParam, optionParam);
      }
      Collection<String> secureParameters = Arrays.asList(ParamKeys.user, ParamKeys.uuid, ParamKeys.action);

      long resetInterval = CapClient.getInstance().getServerSettings().getExpireIntervalMsec();
      // Reset type "D" derives the expiry from the fire time and the server reset interval; any
      // other type, null included, expires seven days after the fire time.
      long timeoutMsec = "D".equals(resetType) ? TimeUtil.endOfInterval(fireTimeMsec, resetInterval) : TimeUtil.addDays(fireTimeMsec, 7);
      CapLog.debug("CapClientConnector.sendAction with action: " + userAction + ", expireTime: " + timeoutMsec + ", actionType: " + resetType + ", resetIntervalTimeMSec: " + resetInterval);
      sendRequest(HttpUtil.getInstance().nextId(), timeoutMsec, RequestOptions.RunMode.retryUntilDoneAndUsingQueue, "/rpc/client/action", parameters, secureParameters, true, null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the request id so the caller can match the reply, or -1 if an exception occurs before
   * the id is taken. No otp or user key is sent, so only the base keys and uuid are secured.
   */
  public long sendInstall(final ResponseCallback callback) {
    long requestId = -1L;
    try {
      Map<String, Object> parameters = new HashMap<>();
      String uuid = CapDeviceUtil.getInstance().getAdvertisingId();
      String fingerPrint = CapDeviceUtil.getInstance().getUuid();
      parameters.put(ParamKeys.uuid, uuid);
      parameters.put(ParamKeys.fingerprint, fingerPrint);
      Collection<String> secureParams = Arrays.asList(ParamKeys.uuid);
      requestId = HttpUtil.getInstance().nextId();
      sendRequest(requestId, 0L, RequestOptions.RunMode.retryUntilDoneAndUsingQueue, "/rpc/client/install", parameters, secureParams, false, callback);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return requestId;
  }

  public interface ResponseCallback {
    void onResponse(CapResponse response);
  }

  /**
   * Order matters: the server time is read once and used for txtime, the key and the otp, so all
   * three agree. With appendOtp false the otp is still computed but not sent. A null parameters
   * map or secureParameters collection throws and is reported as ServerFail.
   */
  public void sendRequest(long requestId, long timeoutTimeMsec, RequestOptions.RunMode mode, String path, Map<String, Object> parameters, Collection<String> secureParameters, boolean appendOtp, final ResponseCallback callback) {
    try {
      CapClient instance = CapClient.getInstance();
      long ctime = ServerTimeClock.getInstance().getServerTime();
      String txId = instance.generateUuid();
      final int sver = 1010;
      int appId = instance.getConfig().getAppId();
      String key = instance.getConfig().buildKey(txId, ctime);
      String otp = HashUtil.generateOtp(key, ctime);

      Map<String, Object> requestParameters = buildBaseParams(sver, txId, ctime, appId);
      if (appendOtp) {
        requestParameters.put(ParamKeys.otp, otp);
      }
      // Caller entries are put after the base keys, so a caller key with the same name replaces
      // the base value. Every caller value is stored through String.valueOf, so a long 1500
      // becomes "1500" and null becomes "null".
      for (String key0 : parameters.keySet()) {
        Object value = parameters.get(key0);
        requestParameters.put(key0, String.valueOf(value));
      }

      List<String> secureKeys = mergeKeys(requestParameters.keySet(), secureParameters);
      RequestOptions requestOptions = RequestOptions.of(requestId, RequestOptions.DEFAULT_SEQUENCE_ID, mode, timeoutTimeMsec);
      String requestUri = toAbsoluteUrl(path);
      HttpUtil.getInstance().postWithOptions(requestOptions, requestUri, requestParameters, secureKeys,
              new ResponseListener() {
                // An HTTP success whose body isn't parseable JSON is reported as
                // SuccessButExceptionFail rather than as a failure; finally makes sure the
                // callback runs once either way.
                @Override
                public void onSuccess(int respCode, String jsonString) {
                  CapResponse capResponse = null;
                  try {
                    Map<String, Object> newMap = JsonUtils.parseJsonMap(jsonString);
                    capResponse = CapResponse.fromMap(newMap);
                  } catch (Exception ex) {
                    ex.printStackTrace();
                    capResponse = CapResponse.ofReason(CapResponse.ResultCode.SuccessButExceptionFail);
                  } finally {
                    if (callback != null) {
                      callback.onResponse(capResponse);
                    }
                  }
                }

                @Override
                public void onFailure(int respCode) {
                  if (callback != null) {
                    callback.onResponse(CapResponse.ofReason(CapResponse.ResultCode.UnknownFail));
                  }
                }
              });
    } catch (Exception ex) {
      if (callback != null) {
        callback.onResponse(CapResponse.ofReason(CapResponse.ResultCode.ServerFail));
      }
    }
  }

  /**
   * Shorthand for sendRequest with a timeout value of 0 and the otp always appended.
   */
  public void sendQueued(long requestId, RequestOptions.RunMode mode, String path, Map<String, Object> parameters, Collection<String> secureParameters, final ResponseCallback callback) {
    sendRequest(requestId, 0L, mode, path, parameters, secureParameters, true, callback);
  }

  public interface ActionCallback {
    void onActionResult(long sequenceId, String respData);
  }

  /**
   * Sends one immediate, unqueued call tagged with sequenceId, which is handed back to the
   * callback so callers can match replies. User, otp, advertising id and fingerprint are always
   * added. On success the callback gets the raw response body. On failure it gets the JSON of a
   * CapResponse with UnknownFail, or ServerFail if building the request threw.
   */
  public void sendTransaction(final long sequenceId, String actionUri, Map<String, Object> parameters, Collection<String> secureParameters, Map<String, Object> options, final ActionCallback callback) {
    try {
      CapClient instance = CapClient.getInstance();
      long ctime = ServerTimeClock.getInstance().getServerTime();
      String txId = instance.generateUuid();
      final int sver = 1010;
      int appId = instance.getConfig().getAppId();
      String key = instance.getConfig().buildKey(txId, ctime);
      String userId = instance.getUserId();
      String otp = HashUtil.generateOtp(key, ctime);

      String advertisingId = CapDeviceUtil.getInstance().getAdvertisingId();
      String fingerPrint = CapDeviceUtil.getInstance().getUuid();

      Map<String, Object> requestParameters = buildBaseParams(sver, txId, ctime, appId);
      requestParameters.put(ParamKeys.user, userId);
      requestParameters.put(ParamKeys.otp, otp);
      requestParameters.put(ParamKeys.uuid, advertisingId);
      requestParameters.put(ParamKeys.fingerprint, fingerPrint);

      for (String key0 : parameters.keySet()) {
        Object value = parameters.get(key0);
        requestParameters.put(key0, String.valueOf(value));
      }

      // mergeKeys always lists uuid here because the request contains it, so it is removed
      // afterwards; fingerprint is in the list only if the caller named it, and each remove takes
      // out one occurrence.
      List<String> secureKeys = mergeKeys(requestParameters.keySet(), secureParameters);
      // uuid and fingerprint are not secured here
      secureKeys.remove(ParamKeys.uuid);
      secureKeys.remove(ParamKeys.fingerprint);

      RequestOptions requestOptions = RequestOptions.of(RequestOptions.DEFAULT_REQUEST_ID, sequenceId, RequestOptions.RunMode.runOnceImmediately, 0L);
      if (options != null) {
        // Option values are cast to Integer, so a Long or String value throws ClassCastException,
        // which the outer catch reports as ServerFail.
        if (options.containsKey(ParamKeys.connectTimeoutMsec)) {
          requestOptions.withConnectTimeout((Integer) options.get(ParamKeys.connectTimeoutMsec));
        }
        if (options.containsKey(ParamKeys.readTimeoutMsec)) {
          requestOptions.withReadTimeout((Integer) options.get(ParamKeys.readTimeoutMsec));
        }
      }
      String requestUri = toAbsoluteUrl(actionUri);
      HttpUtil.getInstance().postWithOptions(requestOptions, requestUri, requestParameters, secureKeys,
              new ResponseListener() {
                @Override
                public void onSuccess(int respCode, String jsonString) {
                  if (callback != null) {
                    callback.onActionResult(sequenceId, jsonString);
                  }
                }

                @Override
                public void onFailure(int respCode) {
                  if (callback != null) {
                    String json = CapResponse.ofReason(CapResponse.ResultCode.UnknownFail).toJson();
                    callback.onActionResult(sequenceId, json);
                  }
                }
              }
      );
    } catch (Exception ex) {
      if (callback != null) {
        String json = CapResponse.ofReason(CapResponse.ResultCode.ServerFail).toJson();
        callback.onActionResult(sequenceId, json);
      }
    }
  }

  /**
   * Resends a stored request under its original transaction id, writing a fresh txtime and otp
   * into the request's own parameter map, so the request object is changed in place. txid must be
   * a String. Unlike sendRequest, exceptions here are only printed and the callback is not called.
   */
  public void resendRequest(Request request, ResponseCallback callback) {
    try {
      String txId = (String) request.getParams().get(ParamKeys.txId);
      long ctime = ServerTimeClock.getInstance().getServerTime();
      String key = CapClient.getInstance().getConfig().buildKey(txId, ctime);
      String otp = HashUtil.generateOtp(key, ctime);

      request.getParams().put(ParamKeys.otp, otp);
      request.getParams().put(ParamKeys.txTime, ctime);
      HttpUtil.getInstance().submitRequest(request, new ResponseListener() {
        @Override
        public void onSuccess(int respCode, String jsonString) {
          CapResponse capResponse = null;
          try {
            Map<String, Object> newMap = JsonUtils.parseJsonMap(jsonString);
            capResponse = CapResponse.fromMap(newMap);
          } catch (Exception ex) {
            ex.printStackTrace();
            capResponse = CapResponse.ofReason(CapResponse.ResultCode.SuccessButExceptionFail);
          } finally {
            if (callback != null) {
              callback.onResponse(capResponse);
            }
          }
        }

        @Override
        public void onFailure(int respCode) {
          if (callback != null) {
            callback.onResponse(CapResponse.ofReason(CapResponse.ResultCode.UnknownFail));
          }
        }
      });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
