/*
 * Caller-side settings for one request (ids, timeouts, run mode and delay), set through chained
 * with* methods and read by HttpUtil when it builds a Request.
 */
package jp.elbeza.cap.request;

public class RequestOptions {

    /**
     * -1 marks no explicit value. HttpUtil then takes the request id from its counter, and the
     * queue does not index the sequence id.
     */
    public static long DEFAULT_REQUEST_ID = -1;
    public static long DEFAULT_SEQUENCE_ID = -1;

    /**
     * runOnceImmediately sends at once, outside the queue. The other two modes go through
     * RequestQueue and are requeued on failure.
     */
    public enum RunMode {
        runOnceImmediately,
        runOnceAndUsingQueue,
        retryUntilDoneAndUsingQueue,
    }

    private long requestId = DEFAULT_REQUEST_ID;
    private long sequenceId = DEFAULT_SEQUENCE_ID;
    /**
     * 0 keeps the Request's own timeouts of 5000 ms.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;
    /**
     * By default a request is sent without queueing.
     */
    private RunMode runMode = RunMode.runOnceImmediately;
    private long delay = 0;

    public RequestOptions() {
    }

    public static RequestOptions create() {
        RequestOptions opts = new RequestOptions();
        return opts;
    }

    /**
     * Timeouts stay 0 here, so Request defaults apply.
     */
    public static RequestOptions of(
            long requestId,
            long sequenceId,
            RunMode runMode,
            long delay) {
        RequestOptions opts = new RequestOptions();

        opts
                .withRequestId(requestId)
                .withSequenceId(sequenceId)
                .withRunMode(runMode)
                .withDelay(delay);
        return opts;
    }

    /**
     * Both queue modes count as queued; only runOnceImmediately does not.
     */
    public static boolean isQueued(RunMode runMode) {
        return RunMode.runOnceImmediately != runMode;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public long getDelay() {
        return delay;
    }

    public RunMode getRunMode() {
        return runMode;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public long getRequestId() {
        return requestId;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public RequestOptions withConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public RequestOptions withDelay(long delay) {
        this.delay = delay;
        return this;
    }

    public RequestOptions withReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public RequestOptions withRequestId(long requestId) {
        this.requestId = requestId;
        return this;
    }

    public RequestOptions withRunMode(RunMode runMode) {
        this.runMode = runMode;
        return this;
    }

    public RequestOptions withSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
        return this;
    }

}
