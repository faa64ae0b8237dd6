/*
 * Writes SDK log lines to Logcat under the tag CapSDK, prefixed with the current environment. Each
 * line also goes to the client's status listener and, when the initialize-log flag is on, to the
 * native side on the UI thread. Debug lines appear only in debug configuration, while info lines
 * always appear. No method here throws.
 */
package jp.elbeza.cap.util;

import android.util.Log;

import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.client.CapClient;

public class CapLog {

    private static String tag = "CapSDK";

    public static void debug(final String message) {
        try {
            // If the client or config is missing, the exception is swallowed, so debug logging is
            // silently skipped.
            if (!CapClient.getInstance().getConfig().isDebug()) {
                // don't print logs for non-debug environments.
                return;
            }
            String _message = buildMessage(message);
            Log.d(tag, _message);
            notifyListener(_message);
        }catch (Exception e){
            // do nothing
        }
    }

    private static String buildMessage(String message){
        StringBuilder sb = new StringBuilder();
        try {
            String environment = CapClient.getInstance().getEnvironment();
            // For environment "dev" the line becomes "[dev] message", while "unknown" and "" add
            // no prefix.
            if(!"unknown".equals(environment) && !"".equals(environment)) {
                sb.append("[");
                sb.append(environment);
                sb.append("] ");
            }
        }catch(Exception e){
            // do nothing
        }finally {
            // This sits in finally so the message is appended even if reading the environment
            // throws.
            sb.append(message);
        }
        return sb.toString();
    }

    public static void info(final String message) {
        try {
            String _message = buildMessage(message);
            Log.i(tag, _message);
            notifyListener(_message);
        }catch(Exception e){
            // do nothing
        }
    }

    private static void notifyListener(final String message) {
        try {
            if (CapClient.getInstance().getStatusListener() != null) {
                CapClient.getInstance().getStatusListener().onLogged(message);
                // 初期化監視フラグが有効な場合のみ
                if( CapClient.getInstance().getConfig().isLoggedIn()) {
                    // メインスレッドでの実行
                    if (CapClient.getInstance().getActivity() != null) {
                        // runOnUiThread runs the native callback at once when already on the UI
                        // thread and otherwise queues it there.
                        CapClient.getInstance().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CapSDK.nativeInitializeOnLogged(message);
                            }
                        });
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
