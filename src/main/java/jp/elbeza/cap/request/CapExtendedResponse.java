/*
 * Extends the base response with a maintenance flag, a web URL, a service list and a TTL, all
 * read from the same nested responseKey map. parseMap repeats the base parsing but accepts either
 * Integer or Long for numeric fields. It then reads the maintenance, web URL, service list and
 * reset interval keys. fromReason builds an all-default instance tagged with a ResultCode, and
 * getEffectiveTtl supplies a fallback when no positive TTL was parsed.
 */
package jp.elbeza.cap.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.client.CapConstants;

public class CapExtendedResponse extends CapResponse {

    private boolean maintenance = false;
    private String webUrl;
    private List<Map<String, Object>> serviceList;
    private long ttlMillis = 0;

    /**
     * 86,400,000 ms is 24 hours; it is used whenever ttlMillis is not positive and the
     * cache is not disabled.
     */
    private static long defaultTtlMillis = 86400000L;

    // falls back to the default TTL when none was set
    public long getEffectiveTtl(boolean disableCache) {
        // disableCache gives 0. Otherwise 0 or a negative ttlMillis yields 86400000, while 5000
        // yields 5000.
        if (disableCache) {
            return 0;
        }
        return (this.ttlMillis > 0) ? this.ttlMillis : CapExtendedResponse.defaultTtlMillis;
    }

    public List<Map<String, Object>> getServiceList() {
        return serviceList;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public CapExtendedResponse setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
        return this;
    }

    public CapExtendedResponse setTtlMillis(long ttlMillis) {
        this.ttlMillis = ttlMillis;
        return this;
    }

    public CapExtendedResponse setServiceList(List<Map<String, Object>> serviceList) {
        this.serviceList = serviceList;
        return this;
    }

    public CapExtendedResponse setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public static CapExtendedResponse parseMap(Map<String, Object> map) {

        CapExtendedResponse response = new CapExtendedResponse();

        try {
            if (map != null && map.containsKey(CapConstants.ParamKeys.responseKey)) {
                Map<String, Object> responseMap = (Map)map.get(CapConstants.ParamKeys.responseKey);

                if (responseMap.containsKey(CapConstants.ParamKeys.errorCodeKey)) {
                    // Same Integer requirement as in CapResponse.fromMap; a failure here skips
                    // every later key, so maintenance, web URL, service list and TTL keep their
                    // defaults.
                    ErrorCode code = ErrorCode.fromCode((int) responseMap.get(CapConstants.ParamKeys.errorCodeKey));
                    response.setCode(code);
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.txId)) {
                    response.setTxId((String) responseMap.get(CapConstants.ParamKeys.txId));
                }

                // numeric values may arrive as Integer or Long
                if (responseMap.containsKey(CapConstants.ParamKeys.serverTime)) {
                    long serverTime = -1;
                    Object obj = responseMap.get(CapConstants.ParamKeys.serverTime);
                    // An Integer such as 1000 widens to 1000L; any type other than Integer or Long
                    // throws and ends parsing.
                    if(obj instanceof Integer){
                        serverTime = (int) obj;
                    } else{
                        serverTime = (long) obj;
                    }
                    response.setServerTime(serverTime);
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.successKey)) {
                    response.setEnabled((boolean) responseMap.get(CapConstants.ParamKeys.successKey));
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.maintenanceKey)) {
                    response.setMaintenance((boolean) responseMap.get(CapConstants.ParamKeys.maintenanceKey));
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.webUrl)) {
                    response.setWebUrl((String) responseMap.get(CapConstants.ParamKeys.webUrl));
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.serviceList)) {
                    // Unchecked cast: the element types are not verified here, so a wrong element
                    // type surfaces only when a caller reads an item.
                    response.setServiceList((List<Map<String, Object>>) responseMap.get(CapConstants.ParamKeys.serviceList));
                }

                if (responseMap.containsKey(CapConstants.ParamKeys.resetInterval)) {
                    Object value = responseMap.get(CapConstants.ParamKeys.resetInterval);
                    // Same widening as for serverTime, e.g. Integer 60000 becomes 60000L; a zero
                    // or negative value later makes getEffectiveTtl fall back to the default.
                    long ttlMillis = (value instanceof Integer) ? (long)(int)value: (long)value;
                    response.setTtlMillis(ttlMillis);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    public static CapExtendedResponse fromReason(ResultCode reason) {
        // An empty map yields all defaults, including maintenance false, null web URL and service
        // list, and TTL 0.
        CapExtendedResponse response = CapExtendedResponse.parseMap(new HashMap<>());
        response.setReason(reason);
        return response;
    }
}
