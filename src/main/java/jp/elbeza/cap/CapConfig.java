/*
 * Holds the settings passed to CapSDK.initialize: app id, language, app secret and the debug and
 * sandbox flags. Each setter returns the same instance, so a config is built by chaining them. The
 * static host fields are shared by every instance, and toJson serializes the instance through
 * JsonUtils.
 */
package jp.elbeza.cap;

import jp.elbeza.cap.util.JsonUtils;

public class CapConfig {
    public static String alphaHost = "alpha-rpc.service.example";
    public static String host = "rpc.service.example";
    public static String rpcOverride = "";
    private int appId = 0;
    private String language = "";
    private boolean debug = false;
    /**
     * Defaults to true, so a config made with the no-argument constructor stays in sandbox mode
     * until setSandbox(false) is called.
     */
    private boolean sandbox = true;
    private String secret = "";
    private String label = null;
    private boolean loggedIn = false;

    public CapConfig() {
    }

    /**
     * The alpha argument is what sets sandbox; each call builds a new config.
     */
    public static CapConfig create(String language, int appId, String secret, boolean alpha, boolean debug) {
        return new CapConfig().setLanguage(language).setAppId(appId).setSecret(secret).setSandbox(alpha).setDebug(debug);
    }

    public int getAppId() {
        return this.appId;
    }

    public String getLabel() {
        return this.label;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Joins secret, time and the first three characters of key: secret "ab", time 100 and key
     * "token" give "ab100tok". A key shorter than three characters gives an empty string, and a
     * null key throws.
     */
    public String buildKey(String key, long time) {
        if (key.length() < 3) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(this.secret);
            sb.append(time);
            sb.append(key.substring(0, 3));
            return sb.toString();
        }
    }

    public String getSecret() {
        return this.secret;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public boolean isSandbox() {
        return this.sandbox;
    }

    public CapConfig setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public CapConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public CapConfig setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
        return this;
    }

    public CapConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    public CapConfig setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    /**
     * Returns an empty string instead of throwing when serialization fails.
     */
    public String toJson() {
        try {
            return JsonUtils.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
