/*
 * Holds the URL schemes, the HTTP method name and the short parameter names used on the wire and
 * as keys for stored data, shared by the connector and the device utility.
 */
package jp.elbeza.cap.client;

public class CapConstants {

  public static String capScheme = "capclient://";

  public static class Schemes {
    /**
     * toAbsoluteUrl tests paths against both schemes, while getCapBaseUrl always builds with
     * https.
     */
    public static String httpsScheme = "https://";
    public static String httpScheme = "http://";
  }

  public static class HttpMethods {
    public static String postMethod = "POST";
  }

  public static class ParamKeys {
    /**
     * sver, txid, txtime and appid form the base of every request and are the first keys mergeKeys
     * marks for securing.
     */
    public static String serverVersion = "sver";

    public static String serviceList = "slist";
    public static String webUrl = "weburl";
    public static String serviceCode = "scode";
    public static String packageName = "pkgname";
    public static String urlScheme = "urlscheme";
    public static String appInfos = "appinfos";
    public static String marketUrl = "marketurl";
    public static String appCheckResults = "appcheckresults";

    public static String installed = "installed";
    public static String resetInterval = "resetinterval";

    public static String responseKey = "response";
    public static String successKey = "success";
    public static String errorCodeKey = "ecode";

    public static String maintenanceKey = "maintenance";

    public static String appId = "appid";
    public static String uuid = "uuid";
    public static String otp = "otp";
    public static String txId = "txid";
    public static String serverTime = "servertime";
    public static String txTime = "txtime";
    public static String language = "lang";
    public static String optional = "opt";

    public static String user = "user";
    public static String action = "action";
    public static String accessTime = "atime";
    public static String optionParam = "option";
    public static String fingerprint = "fprint";

    // actions-options
    public static String connectTimeoutMsec = "connecttimeoutmsec";
    /**
     * connecttimeoutmsec above and readtimeoutmsec here are looked up in the sendTransaction
     * options map; they must hold Integer values and set timeouts instead of being sent.
     */
    public static String readTimeoutMsec = "readtimeoutmsec";

    public static String requestId = "reqid";
    public static String requestUri = "ruri";
    public static String requestParam = "rparam";
    public static String parameter = "parameter";
    public static String order = "order";
    public static String secure = "secure";

    public static String body = "body";
    public static String command = "cmd";
  }

  /**
   * Keys for locally stored data; the last five reuse the wire names, so a stored value and its
   * request parameter share one name.
   */
  public static class KeyAliases {
    public static String waitingQueueKey = "requestWaitingQueue";
    public static String questActionDataKey = "questActionData";
    public static String uuidKey = CapConstants.ParamKeys.uuid;
    public static String userKey = CapConstants.ParamKeys.user;
    public static String fingerprintKey = CapConstants.ParamKeys.fingerprint;
    public static String installedKey = CapConstants.ParamKeys.installed;
    public static String resetIntervalKey = CapConstants.ParamKeys.resetInterval;
  }
}
