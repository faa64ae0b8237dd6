/*
 * Plain serializable record of a queued request: type, URL, label, creation timestamp, retry
 * count, deadline and priority. Setters return this, so create can build a full record in one
 * chain.
 */
package jp.elbeza.cap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestInfo implements Serializable {

    private String type = "";
    private String url = "";
    private String label = "";
    private long timestamp = 0;
    private int retryCount = 0;
    private long deadline = 0;
    private int priority = 0;

    /**
     * The deadline is given the same value as timestamp, so a request built here has a deadline
     * equal to its creation time.
     */
    public static RequestInfo create(String type, String url, int priority, long timestamp, String label) {
        return new RequestInfo().setType(type).setUrl(url)
                .setPriority(priority).setTimestamp(timestamp).setLabel(label).setDeadline(timestamp);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public long getDeadline() {return deadline;}

    /**
     * Pre-increments, so a fresh instance returns 1 on its first call; it takes no lock, so
     * concurrent callers must synchronize themselves.
     */
    public int nextRetryCount() {
        return ++retryCount;
    }

    public RequestInfo setType(String type) {
        this.type = type;
        return this;
    }

    public RequestInfo setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public RequestInfo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public RequestInfo setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public RequestInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestInfo setLabel(String label) {
        this.label = label;
        return this;
    }

    public RequestInfo setDeadline(long deadline) {
        this.deadline = deadline;
        return this;
    }
}
