/*
 * Persists the SDK's state in an app-private SharedPreferences file chosen by the configured app
 * id. It offers typed load and store methods that never throw and fall back to defaults. String
 * values, including the JSON-serialized page map and request queue, are encrypted on store and
 * decrypted on load, and a plain string is re-stored encrypted the first time it is read. Every
 * read, write and removal synchronizes on the same string-literal lock, so they run one at a time.
 * The preferences are reached through the CapClient singleton, so its config and activity must be
 * set before any of these methods can succeed.
 */
package jp.elbeza.cap.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import jp.elbeza.cap.client.crypto.CapCipher;
import jp.elbeza.cap.model.RequestInfo;
import jp.elbeza.cap.request.Request;
import jp.elbeza.cap.util.CapLog;
import jp.elbeza.cap.util.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedDataStore {

    /**
     * Does its work once per install. The first call creates a .capsdk directory under the app's
     * files dir as a marker and removes the legacy keys, and later calls see the marker and return
     * early. The keys are removed from getPreferences(), not through the given context, so
     * CapClient must already be set up.
     */
    public static void cleanupLegacyPrefs(Context context) {
        if (context == null) return;

        try {
            String filePath= context.getFilesDir().getAbsolutePath();

            // filePath が取得できない場合は何もしない
            if(TextUtils.isEmpty(filePath)){
                return;
            }

            filePath += "/.capsdk";
            File fileCheck = new File(filePath);
            // ensureFileExists reports the state before it creates the directory, so false here
            // means this is the first run.
            if (FileUtils.ensureFileExists(fileCheck, true)) {
                // 1度でも処理を実行している
                return;
            }

            List<String> vals = new ArrayList<>();
            vals.add(CapConstants.KeyAliases.installedKey);
            vals.add(CapConstants.KeyAliases.userKey);
            vals.add(CapConstants.KeyAliases.questActionDataKey);
            vals.add(CapConstants.KeyAliases.waitingQueueKey);
            removeKeys(vals);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike cleanupLegacyPrefs this has no marker check and removes its keys on every call. Keys
     * not listed, such as installedKey, uuidKey and fingerprintKey, are left alone.
     */
    public static void removeObsoletePrefs() {
        try {
            List<String> vals = new ArrayList<>();
            vals.add(CapConstants.KeyAliases.userKey);
            vals.add(CapConstants.KeyAliases.questActionDataKey);
            vals.add(CapConstants.KeyAliases.waitingQueueKey);
            vals.add(CapConstants.KeyAliases.resetIntervalKey);
            removeKeys(vals);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file named "jp.elbeza.cap." plus the app id, so app id 123 gives
     * "jp.elbeza.cap.123" and each app id has its own store. When the client, config or activity
     * is unavailable it returns null instead of throwing, and every caller turns that null into
     * its failure path.
     */
    public static SharedPreferences getPreferences() {
        SharedPreferences sharedPreferences = null;
        try {
            String baseName = "jp.elbeza.cap";
            int appId = CapClient.getInstance().getConfig().getAppId();
            String appIdSuffix = String.valueOf(appId);
            sharedPreferences = CapClient.getInstance().getActivity().getApplicationContext().getSharedPreferences(baseName+"."+appIdSuffix, Context.MODE_PRIVATE);
        }catch (Exception e){
            e.printStackTrace();
        }
        return sharedPreferences;
    }

    /**
     * wrapper for SharedPreferences.getLong for fail-safe
     */
    public static Long loadLong(String key, Long defValue) {
        // All access methods lock the same interned literal, so loads, stores and removals never
        // interleave with each other.
        synchronized ("") {
            Long outVal = defValue;
            try {
                SharedPreferences preferences = getPreferences();
                if (preferences == null) {
                    throw new Exception();
                }
                // getLong throws ClassCastException if the key holds another type, and that case
                // also ends in defValue.
                outVal = preferences.getLong(key, defValue);
                CapLog.debug("CapSharedDataStore.load called with key:" + key + ", val: " + outVal);
            } catch (Exception e) {
                CapLog.debug("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return outVal;
        }
    }

    /**
     * wrapper for SharedPreferences.getString for fail-safe
     */
    public static String loadString(String key, String defValue) {
        synchronized ("") {
            String outVal = defValue;
            try {
                SharedPreferences preferences = getPreferences();
                if (preferences == null) {
                    throw new Exception();
                }
                // Reads the raw, normally encrypted text. A missing key yields defValue, which
                // then goes through the same decryption step.
                outVal = preferences.getString(key, defValue);

                String decryptedVal = "";
                // An empty or null raw value skips decryption and leaves decryptedVal as "", so a
                // missing key with a null default returns "" rather than null.
                if (!TextUtils.isEmpty(outVal)) {
                    try {
                        // decrypt returns the plain text and a flag that is false when the input
                        // was not encrypted. A null result is handled like a decryption failure.
                        Pair<String, Boolean> result = CapCipher.decrypt(
                                "YOUR_CRYPTO_KEY",
                                outVal
                        );
                        if (result == null) {
                            throw new Exception();
                        }
                        decryptedVal = result.first;
                        if (!result.second) {
                            // 未暗号状態だったため 暗号化された値をストアする
                            storeValue(key, decryptedVal);
                        }
                    } catch (Exception e) {
                        CapLog.debug("CapSharedDataStore.load fail to decrypted with key:" + key + ", val: " + outVal);
                        // If decryption fails, the raw stored string is returned as it is.
                        decryptedVal = outVal;
                    }
                }

                if (CapClient.getInstance().getConfig().isDebug()) {
                    CapLog.debug("CapSharedDataStore.load called with key:" + key + ", val: " + decryptedVal + ", encryptedVal: " + outVal);
                }
                outVal = decryptedVal;

                if (outVal == null) {
                    outVal = "";
                }
            } catch (Exception e) {
                CapLog.debug("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
                // Any outer failure, such as missing preferences, returns the caller's default
                // untouched.
                outVal = defValue;
            }
            return outVal;
        }
    }

    /**
     * Returns 0 when the key is absent or holds a non-long value.
     */
    public static Long loadInstalledTime() {
        return loadLong(CapConstants.KeyAliases.installedKey, 0L);
    }

    public static String loadUserId() {
        return loadString(CapConstants.KeyAliases.userKey, "");
    }

    public static String loadFingerprint() {
        return loadString(CapConstants.KeyAliases.fingerprintKey, "");
    }

    /**
     * Reads the JSON object {"e": {...}} written by storeQuestActionData. An absent, empty or
     * unparseable value, or a null "e", yields a new empty HashMap, so the result is never null.
     */
    public static Map<String, RequestInfo> loadQuestActionData() {
        Map<String, RequestInfo> questActionData = null;
        try {
            String rawData = loadString(CapConstants.KeyAliases.questActionDataKey, "");
            if (!TextUtils.isEmpty(rawData)) {
                QuestActionData data = new ObjectMapper().readValue(rawData, QuestActionData.class);
                if (data != null) {
                    questActionData = data.e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (questActionData == null) {
            questActionData = new HashMap<>();
        }
        return questActionData;
    }

    /**
     * Uses the same scheme as loadQuestActionData for the JSON written by storeWaitingQueue. Any
     * problem gives a new empty ArrayList, so callers always get a non-null list.
     */
    public static List<Request> loadWaitingQueue() {
        List<Request> list = null;
        try {
            String rawData = loadString(CapConstants.KeyAliases.waitingQueueKey, "");
            if(!TextUtils.isEmpty(rawData)){
                WaitingQueue data = new ObjectMapper().readValue(rawData, WaitingQueue.class);
                if(data!=null) {
                    list = data.e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Returns 0 when the key is absent or unreadable, like loadInstalledTime.
     */
    public static Long loadResetInterval() {
        return loadLong(CapConstants.KeyAliases.resetIntervalKey, 0L);
    }

    public static String loadAdvertisingId() {
        return loadString(CapConstants.KeyAliases.uuidKey, "");
    }

    /**
     * wrapper for bulk remove
     */
    public static void removeKeys(Collection<String> keys) {
        // All removals go into one editor and one apply(), so they land as a single batch. A null
        // collection throws inside the try and is only logged.
        synchronized ("") {
            StringBuilder dbgMsg = new StringBuilder();
            try {
                SharedPreferences preferences = getPreferences();
                if (preferences == null) {
                    throw new Exception();
                }
                SharedPreferences.Editor editor = preferences.edit();
                for (String key : keys) {
                    editor.remove(key);
                    dbgMsg.append(key);
                    dbgMsg.append(",");
                }
                editor.apply();
                CapLog.debug("CapSharedDataStore.remove called get with keys:" + dbgMsg.toString());
            } catch (Exception e) {
                CapLog.debug("CapSharedDataStore.remove called but fail with keys:" + dbgMsg.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * wrapper for storing values in SharedPreferences for fail-safe ( for Int/Long/Float/String/Boolean/Set<String> )
     * String values are stored encrypted.
     * @param key
     * @param value - the value to store.
     */
    public static void storeValue(String key, Object value) {
        // Exactly one put is chosen by the value's runtime type. A null value or any other type,
        // such as Double, reaches the throw below, so nothing is written and the failure is only
        // logged.
        synchronized ("") {
            try {
                SharedPreferences preferences = getPreferences();
                if (preferences == null) {
                    throw new Exception();
                }

                SharedPreferences.Editor editor = preferences.edit();
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    String _value;
                    try {
                        // If encryption fails, the plain string is stored instead. loadString
                        // accepts unencrypted values too.
                        _value = CapCipher.encrypt(
                                "YOUR_CRYPTO_KEY"
                                , (String) value
                        );
                    } catch (Exception e) {
                        CapLog.debug("CapSharedDataStore.store fail to encrypted with key:" + key + ", val: " + value);
                        _value = (String) value;
                    }
                    editor.putString(key, _value);
                } else if (value instanceof Set) {
                    // Each element is encrypted separately into a new set, and an element that
                    // fails to encrypt is kept in plain text. A non-String element makes the cast
                    // fail, so the whole store is abandoned.
                    Set<String> _set = new HashSet<>();
                    for (String val : (Set<String>) value) {
                        try {
                            val = CapCipher.encrypt(
                                    "YOUR_CRYPTO_KEY"
                                    , val
                            );
                        } catch (Exception e) {
                            CapLog.debug("CapSharedDataStore.store fail to encrypted with key:" + key + ", val: " + val);
                        }
                        _set.add(val);
                    }
                    editor.putStringSet(key, _set);
                } else {
                    // unexpected type
                    throw new Exception();
                }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a later load in this process already sees the value.
                editor.apply();
                CapLog.debug("CapSharedDataStore.store called with key:" + key + ", val: " + value);
            } catch (Exception e) {
                CapLog.debug("CapSharedDataStore.store called but fail with key:" + key + ", val: " + value);
                e.printStackTrace();
            }
        }
    }

    public static void storeInstalledTime(long value) {
        // The long is boxed to Long, so it is written with putLong and read back by
        // loadInstalledTime.
        storeValue(CapConstants.KeyAliases.installedKey, value);
    }

    public static void storeUserId(String value) {
        storeValue(CapConstants.KeyAliases.userKey, value);
    }

    public static void storeFingerprint(String value) {
        storeValue(CapConstants.KeyAliases.fingerprintKey, value);
    }

    /**
     * Wraps the map in QuestActionData so the JSON has the form {"e": ...}, then stores it as an
     * encrypted string. A serialization error is printed and nothing is stored.
     */
    public static void storeQuestActionData(Map<String, RequestInfo> questActionData) {
        try {
            QuestActionData data = new QuestActionData();
            data.e = questActionData;
            String rawData = new ObjectMapper().writeValueAsString(data);
            storeValue(CapConstants.KeyAliases.questActionDataKey, rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same wrapping as storeQuestActionData, under the waiting-queue key that
     * loadWaitingQueue reads.
     */
    public static void storeWaitingQueue(List<Request> list) {
        try {
            WaitingQueue data = new WaitingQueue();
            data.e = list;
            String rawData = new ObjectMapper().writeValueAsString(data);
            storeValue(CapConstants.KeyAliases.waitingQueueKey, rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void storeResetInterval(long v) {
        storeValue(CapConstants.KeyAliases.resetIntervalKey, v);
    }

    public static void storeAdvertisingId(String advertisingId) {
        storeValue(CapConstants.KeyAliases.uuidKey, advertisingId);
    }

    /**
     * Gives the stored list the single JSON key e. When reading, other keys in the stored JSON are
     * ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class WaitingQueue implements Serializable {
        // field name is the JSON key of the stored data
        public List<Request> e;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class QuestActionData implements Serializable {
        // field name is the JSON key of the stored data
        public Map<String, RequestInfo> e;
    }

}
