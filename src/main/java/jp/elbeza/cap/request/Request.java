/*
 * Mutable, serializable record of one server call. It holds the target, params and signing keys,
 * the form body built from them, timeouts, options, run state, and the status and body of the last
 * response. Fluent with* setters return the same object so HttpUtil can build it in one chain, and
 * RequestTask writes the response fields onto that same object. A static table of URL suffixes and
 * error codes lets isRetryable decide whether a 200 response should be queued again.
 */
package jp.elbeza.cap.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.elbeza.cap.client.CapConstants;
import jp.elbeza.cap.util.JsonUtils;

/**
 * a data model of client call to server
 */
public class Request implements Serializable {
    /**
     * request state
     */
    public enum RequestState {
        Waiting,
        Processing,
        Done
    }

    /**
     * Keys are URL suffixes; values are the error codes that make a response from a matching URL
     * retryable. Filled once in the static block.
     */
    private static Map<String, Set<Integer>> retryCodes;

    static {
        Set<Integer> errCodes = new HashSet<>();
        errCodes.add(ErrorCode.UserFoundButDuplicatedAndNeedDelayedRetry.getCode());
        errCodes.add(ErrorCode.RewardInProgressAndNeedDelayedRetry.getCode());
        errCodes.add(ErrorCode.QuestNotFound.getCode());

        retryCodes = new HashMap<>();
        retryCodes.put("/rpc/client/action", errCodes);
    }

    private String url;
    /**
     * -1 means unset. A negative sequenceId keeps the request out of the queue's sequence index.
     */
    private long requestId = RequestOptions.DEFAULT_REQUEST_ID;
    private long sequenceId = RequestOptions.DEFAULT_SEQUENCE_ID;
    private String method = "GET";
    private Map<String, Object> params;
    private Collection<String> secureKeys;
    private Map<String, Object> body;
    /**
     * Milliseconds. These defaults are kept when the options give 0.
     */
    private int connectTimeout = 5000;
    private int readTimeout = 5000;
    /**
     * 0 until a response status is stored, so a request that never received one reads as a
     * failure.
     */
    private int responseCode;
    private String responseData;
    private RequestState state = RequestState.Waiting;
    private long ownerId = 0;
    /**
     * Raised by one each time HttpUtil.submitRequest resends this request.
     */
    private int retryCount = 0;
    /**
     * Replaced by the caller's options in HttpUtil. The default run mode sends without the queue.
     */
    private RequestOptions options = new RequestOptions();
    @JsonIgnore
    private ResponseListener callback = null;

    public Request() {
    }

    /**
     * check if request can be retried or not
     *
     * @param url         url
     * @param dataResponse data response
     * @return true if can retried
     */
    public static boolean isRetryable(String url, String dataResponse) {
        // Only the first suffix that url ends with is tried. The body is parsed as a JSON map, and
        // its error code field, 0 when absent, is looked up in that suffix's set. For example, a
        // body with error code 6808 from .../rpc/client/action is retryable, while one with 6810
        // is not. A parse or cast failure leaves the result false.
        boolean result = false;
        for (String uri : retryCodes.keySet()) {
            if (url.endsWith(uri)) {
                try {
                    Map<String, Object> resMap = JsonUtils.parseJsonMap(dataResponse);
                    int errorCode = (Integer) CapResponse.getValueOrDefault(CapConstants.ParamKeys.errorCodeKey, resMap, 0);
                    result = retryCodes.get(uri).contains(errorCode);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return result;
    }

    public Request withResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public Request withRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public Request withState(RequestState state) {
        this.state = state;
        return this;
    }

    public Request withUrl(String url) {
        this.url = url;
        return this;
    }

    public Request withSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getMethod() {
        return method;
    }

    public RequestOptions getOptions() {
        return options;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public Collection<String> getSecureKeys() {
        return secureKeys;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getResponseData() {
        return responseData;
    }

    public ResponseListener getCallback() {
        return callback;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getUrl() {
        return url;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public Request withConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public Request withOwner(long ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    public Request withReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public Request withRequestId(long requestId) {
        this.requestId = requestId;
        return this;
    }

    public Request withMethod(String method) {
        this.method = method;
        return this;
    }

    public Request withOptions(RequestOptions options) {
        this.options = options;
        return this;
    }

    public Request withBody(Map<String, Object> body) {
        this.body = body;
        return this;
    }

    public Request withSecureKeys(Collection<String> secureKeys) {
        this.secureKeys = secureKeys;
        return this;
    }

    public Request withParams(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    public Request withResponseData(String responseData) {
        this.responseData = responseData;
        return this;
    }

    public Request withCallback(ResponseListener callback) {
        this.callback = callback;
        return this;
    }
}
