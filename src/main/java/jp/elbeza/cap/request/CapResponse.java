/*
 * Holds the result of a server call (success flag, error code, transaction id, server time and a
 * local reason) and converts it to and from maps. fromMap reads fields from the nested map under
 * responseKey and keeps the defaults for absent keys. ofReason builds a default response tagged
 * with a local ResultCode. toJson writes the fields back as a flat JSON object. Setters return
 * this, so calls can be chained.
 */
package jp.elbeza.cap.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.client.CapConstants;
import jp.elbeza.cap.util.JsonUtils;

public class CapResponse implements Serializable {

	/**
	 * Each constant carries a fixed int; None is 0 and the failure codes are negative.
	 */
	public enum ResultCode {
		None(0),
		ServerFail(-2),
        SuccessButExceptionFail(-3),
		UnknownFail(-4);

		private final int value;
		ResultCode(int value) {
			this.value = value;
		}
	}

    private boolean enabled = false;
    private String txId = "";
    private long serverTime = 0;
    private ErrorCode code = ErrorCode.None;
    private CapResponse.ResultCode reason = ResultCode.None;

    public CapResponse setReason(ResultCode reason) {
        this.reason = reason;
        return this;
    }

    public CapResponse setCode(ErrorCode code) {
        this.code = code;
        return this;
    }

    public CapResponse setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public CapResponse setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public CapResponse setTxId(String txId) {
        this.txId = txId;
        return this;
    }

    public long getServerTime() {
        return this.serverTime;
    }

    public boolean isEnabled() {
        return this.enabled;
    }


    /**
     * Writes serverTime and txId under their own keys, the same keys fromMap reads them from; any
     * failure returns the literal "{}".
     */
    public String toJson() {
        try {
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put(CapConstants.ParamKeys.successKey, this.enabled);
            jsonMap.put(CapConstants.ParamKeys.errorCodeKey, this.code.getCode());
            jsonMap.put(CapConstants.ParamKeys.serverTime, this.serverTime);
            jsonMap.put(CapConstants.ParamKeys.txId, this.txId);
            return JsonUtils.toJson(jsonMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

    public static CapResponse fromMap(Map<String, Object> map) {

        CapResponse response = new CapResponse();

        try {
            // A null map, a map without responseKey, or an empty map yields all defaults:
            // disabled, empty txId, time 0 and code None.
            if (map != null && map.containsKey(CapConstants.ParamKeys.responseKey)) {
                Map<String, Object> responseMap = (Map)map.get(CapConstants.ParamKeys.responseKey);

                if (responseMap.containsKey(CapConstants.ParamKeys.errorCodeKey)) {
                    // The value must be an Integer; any other type throws ClassCastException,
                    // which the catch below swallows, and the remaining fields then stay unset.
                    ErrorCode code = ErrorCode.fromCode((int) responseMap.get(CapConstants.ParamKeys.errorCodeKey));
                    response.setCode(code);
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.txId)) {
                    response.setTxId((String) responseMap.get(CapConstants.ParamKeys.txId));
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.serverTime)) {
                    // Widened through Number, as in CapExtendedResponse.parseMap, so an Integer
                    // such as 1000 is read as well as a Long.
                    response.setServerTime(((Number) responseMap.get(CapConstants.ParamKeys.serverTime)).longValue());
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.successKey)) {
                    response.setEnabled((boolean) responseMap.get(CapConstants.ParamKeys.successKey));
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the caller still gets a response carrying whichever fields
            // were set before the failure.
            e.printStackTrace();
        }

        return response;
    }

    /**
     * An empty map makes fromMap return all defaults, so the reason is the only field that
     * differs.
     */
    public static CapResponse ofReason(ResultCode reason) {
        Map<String, Object> map = new HashMap<>();
        CapResponse response = CapResponse.fromMap(map);
        response.setReason(reason);
        return response;
    }

    /**
     * Returns the raw value under key inside the responseKey map, even when that value is null; a
     * null map, a missing key or a non-map response all yield defaultValue.
     */
    public static Object getValueOrDefault(String key, Map<String, Object> map, Object defaultValue) {
        try {
            if (map.containsKey(CapConstants.ParamKeys.responseKey)) {
                Map<String, Object> responseMap = (Map)map.get(CapConstants.ParamKeys.responseKey);
                if (responseMap.containsKey(key)) return responseMap.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
