/*
 * Builds and sends HTTPS form POSTs and routes their results back to listeners. A caller's params
 * become a one-field form body, either plain JSON or signed with the agent key and encrypted, and
 * the body is stored in a Request. postProcess either starts a RequestTask at once or parks the
 * request in the shared RequestQueue while another queued request is active. RequestTask does the
 * network work on a background thread and stores the status and body on the Request. Back on the
 * main thread it updates the queue, requeues failed or retryable queued requests through
 * RequestScheduler, and calls the listener.
 */
package jp.elbeza.cap.request;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import jp.elbeza.cap.client.CapClient;
import jp.elbeza.cap.client.CapConstants;
import jp.elbeza.cap.client.ServerTimeClock;
import jp.elbeza.cap.client.crypto.CapCipher;
import jp.elbeza.cap.client.crypto.HashUtil;
import jp.elbeza.cap.util.CapLog;
import jp.elbeza.cap.util.JsonUtils;

public class HttpUtil {
    /**
     * a atomic object to generate request id
     */
    private static AtomicLong requestCounter = new AtomicLong(0);
    /**
     * Created on the first getInstance call. HttpUtil keeps no per-instance fields; its shared
     * state is the static counter plus the queue and scheduler singletons.
     */
    private static HttpUtil instance = null;

    /**
     * method for post proceessing
     *
     * @param req req
     */
    private void postProcess(Request req) {
        // Decides whether req runs now. Queued run modes run now only when no request is active,
        // while runOnceImmediately requests always run now and never enter the queue. Any
        // exception is printed and swallowed, so the caller's listener is not told.
        try {
            boolean runNow = false;
            // check request run mode and add request if necessary
            if (req.getOptions().getRunMode() != RequestOptions.RunMode.runOnceImmediately) {
                // Another request is active, so this one is saved in the persisted waiting list
                // with state Waiting and is not started by this method.
                if (RequestQueue.getInstance().hasPending()) {
                    // if have queue then run this request later
                    req.withState(Request.RequestState.Waiting);
                    RequestQueue.getInstance().add(req, RequestQueue.QueueType.WaitingType);
                    CapLog.debug("CapHttpUtil.doPostProcessAfterRequested pushed queue and run next time with url: " + req.getUrl());
                } else {
                    req.withState(Request.RequestState.Processing);
                    RequestQueue.getInstance().add(req, RequestQueue.QueueType.ActiveType);
                    runNow = true;
                    CapLog.debug("CapHttpUtil.doPostProcessAfterRequested run immediately with url: " + req.getUrl());
                }
            } else {
                // runOnceImmediately skips the queue, so onPostExecute also skips all queue
                // bookkeeping for it.
                runNow = true;
            }

            if (runNow) {
                // A fresh task is created each time because an AsyncTask instance can be executed
                // only once; execute() hands req to doInBackground.
                RequestTask task = new RequestTask();
                task.execute(req);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get user agent
     *
     * @return user agent string
     */
    public static String userAgent() {
        // Built on every call from the current default locale and the device model: a fixed SDK
        // prefix followed by /Android <release>/<language>_<country>/<model>. For example,
        // language ja and country JP give ja_JP.
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        String model = android.os.Build.MODEL;
        String vlabel = "Android " + android.os.Build.VERSION.RELEASE;
        String sdk = "CapSDK/1.1.0/1010"
                + "/" + vlabel
                + "/" + lang
                + "_" + country
                + "/" + model
                ;
        return sdk;
    }

    /**
     * @param secret
     * @param keys   : keys that to be identified. the order is important for calculation
     * @param data   : all parameters.
     * @return string of hash data
     */
    private String makeSignature(String secret, Collection<String> keys, Map<String, Object> data) {
        // Concatenates secret, then the value of each key in the iteration order of keys, skipping
        // keys absent from data, and hashes the text with HashUtil.hash. For secret s, keys [a, b,
        // c] and data {a=1, b=x}, the hashed text is s1x. A key present with a null value adds the
        // text null. Reordering keys changes the signature. If appending throws, the text built so
        // far is still hashed.
        String result = null;
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(secret);
            for (String k : keys) {
                if (!data.containsKey(k)) {
                    continue;
                }
                sb.append(data.get(k));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result = HashUtil.hash(sb.toString());
        return result;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized HttpUtil getInstance() {
        if (null == instance) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /**
     * Unsigned body: the whole params map is serialized as one JSON string under the command key,
     * so the form carries a single field. If serialization throws, an empty map is returned and
     * the POST is sent with an empty body.
     */
    private Map<String, Object> wrapParams(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        try {
            String jsonStr = JsonUtils.toJson(params);
            result.put(CapConstants.ParamKeys.command, jsonStr);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Encodes the data as an url-encoded form body.
     *
     * @param data form fields
     * @return encoded form
     * @throws UnsupportedEncodingException if UTF-8 is not supported
     */
    private static String encodeForm(Map<String, Object> data) throws UnsupportedEncodingException {
        // Joins key=value pairs with &, URL-encoding both sides as UTF-8. Values become text
        // through String.valueOf, so null becomes null. For example, {command={"a":1}} gives
        // command=%7B%22a%22%3A1%7D. Pair order follows the map's iteration order, and an empty
        // map gives an empty string.
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String key : data.keySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            Object value = data.get(key);
            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Signed body: signs cmdParams over the listed fields and adds the lowercase signature under
     * the secure key. It then encrypts that JSON with the agent key and places it beside the plain
     * app id, with everything serialized as JSON under the single command field. On any exception
     * the map is returned empty.
     */
    private Map<String, Object> getSecuredParams(Map<String, Object> cmdParams, Collection<String> fieldsToCalc) {
        Map<String, Object> groupParams = new HashMap<>();
        try {
            int appId = CapClient.getInstance().getConfig().getAppId();
            String agentKey = CapClient.getInstance().getConfig().getSecret();

            // secured command
            Map<String, Object> rawSecureParams = new HashMap<>();
            // Copies into a new map so the secure key is never added to the caller's params, which
            // the Request also keeps for resubmission.
            rawSecureParams.putAll(cmdParams);
            // The signature is computed over cmdParams before the secure field exists, so it never
            // covers itself.
            String secureHash = makeSignature(agentKey, fieldsToCalc, cmdParams);
            rawSecureParams.put(CapConstants.ParamKeys.secure, secureHash.toLowerCase());
            CapLog.debug("CaHttpUtil.getSecuredCommandParameter called SECURE: " + rawSecureParams.get(CapConstants.ParamKeys.secure));

            // params
            Map<String, Object> params = new HashMap<>();
            params.put(CapConstants.ParamKeys.appId, appId);
            // Only the signed command is encrypted; the app id stays readable in the outer JSON.
            String body = CapCipher.encrypt(agentKey, JsonUtils.toJson(rawSecureParams));
            params.put(CapConstants.ParamKeys.body, body);

            groupParams.put(CapConstants.ParamKeys.command, JsonUtils.toJson(params));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupParams;
    }

    /**
     * Draws from the same counter that postWithOptions uses for requests without an explicit id,
     * starting at 0, so ids from both paths do not repeat within one process.
     */
    public long nextId() {
        return requestCounter.getAndIncrement();
    }

    /**
     * Uses default options (runOnceImmediately, no explicit ids, the Request's own timeouts) and
     * sends without signing.
     */
    public void postDefault(final String url,
                            final Map<String, Object> params,
                            ResponseListener callback) {
        RequestOptions opts = RequestOptions.create();
        postWithParams(opts, url, params, callback);
    }

    /**
     * Re-sends an existing Request. It rebuilds the body from the request's stored params and
     * secure keys, adds one to its retry count, and passes it to postProcess with its own
     * callback, id and options unchanged.
     */
    public void submitRequest(Request req, ResponseListener callback) {
        CapLog.debug("CapHttpUtil.requestPost called with url: " + req.getUrl());

        try {
            req.withBody((req.getSecureKeys() != null
                    ? getSecuredParams(req.getParams(), req.getSecureKeys())
                    : wrapParams(req.getParams())))
                    .withRetryCount(req.getRetryCount() + 1);
            // do post process
            postProcess(req);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * client post request in server
     *
     * @param opts     option of request
     * @param url      url
     * @param params   data request client post
     * @param keys     keys of the params to sign, or null for an unsecured request
     * @param callback call when request done
     */
    public void postWithOptions(final RequestOptions opts,
                                final String url,
                                final Map<String, Object> params,
                                final Collection<String> keys,
                                final ResponseListener callback) {
        try {

            // The body is built first: signed and encrypted when keys is non-null, plain JSON
            // otherwise.
            Map<String, Object> body = (keys != null
                    ? getSecuredParams(params, keys)
                    : wrapParams(params));

            try {
                // Logs the plain params only in debug mode; a logging failure is swallowed here so
                // it cannot stop the request.
                if (CapClient.getInstance().getConfig().isDebug()) {
                    CapLog.debug("CapHttpUtil.requestPost called with url: " + url
                            + ", " + "included request with secure:" + (keys != null)
                            + ", " + "data: " + JsonUtils.toJson(params));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Request req = new Request();

            // An option id of 0 or more is used as is; otherwise the shared counter supplies one,
            // so the default -1 takes the next counter value. Option timeouts of 0 keep the
            // Request's 5000 ms defaults, which are read from req before these setters replace
            // them. The listener wrapper logs and then forwards, so a null callback is allowed.
            req.withUrl(url)
                    .withOwner(ServerTimeClock.getInstance().getServerTime())
                    .withSecureKeys(keys)
                    .withParams(params)
                    .withOptions(opts)
                    .withRequestId((opts.getRequestId() >= 0) ? opts.getRequestId() : requestCounter.getAndIncrement())
                    .withSequenceId(opts.getSequenceId())
                    .withMethod(CapConstants.HttpMethods.postMethod)
                    .withBody(body)
                    .withConnectTimeout(opts.getConnectTimeout() > 0 ? opts.getConnectTimeout() : req.getConnectTimeout())
                    .withReadTimeout(opts.getReadTimeout() > 0 ? opts.getReadTimeout() : req.getReadTimeout())
                    .withCallback(new ResponseListener() {
                        @Override
                        public void onSuccess(int statusCode, String responseData) {
                            CapLog.debug("CapHttpUtil.requestPost response recevied with"
                                    + " url: " + url
                                    + " and onSuccess received with statusCode:" + statusCode
                                    + ", responseData:" + responseData
                            );
                            if (callback != null) {
                                callback.onSuccess(statusCode, responseData);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            CapLog.debug("CapHttpUtil.requestPost response recevied with "
                                    + " url: " + url
                                    + " and onFail received with statusCode:" + statusCode
                            );
                            if (callback != null) {
                                callback.onFailure(statusCode);
                            }
                        }
                    })
            ;

            // do post process
            postProcess(req);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * client post request in server
     *
     * @param opts     option of request
     * @param url      url
     * @param params   data request client post
     * @param callback call when request done
     */
    public void postWithParams(final RequestOptions opts,
                               final String url,
                               final Map<String, Object> params,
                               final ResponseListener callback) {

        // Passing null keys selects the unsigned body.
        postWithOptions(opts, url,
                params,
                null,
                callback);
    }

    // async-task class
    public static class RequestTask extends AsyncTask<Request, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute, so one task handles exactly one
         * Request.
         */
        private Request req = null;

        @Override
        protected String doInBackground(Request... reqs) {
            String utf8Cs = "UTF-8";
            StringBuilder sbResponse = new StringBuilder();
            // Only the first request passed to execute is processed.
            req = reqs[0];
            HttpsURLConnection conn = null;
            try {
                CapLog.debug("CapHttpUtil.doInBackground called");
                URL url = new URL(req.getUrl());

                // open connection
                conn = (HttpsURLConnection) url.openConnection();

                // result is not used
                req.getUrl().startsWith(CapConstants.Schemes.httpsScheme);

                // connection parameters
                if (req.getConnectTimeout() > 0) {
                    // Timeouts are applied only when positive; otherwise the connection keeps its
                    // own defaults.
                    conn.setConnectTimeout(req.getConnectTimeout());
                }

                if (req.getReadTimeout() > 0) {
                    conn.setReadTimeout(req.getReadTimeout());
                }

                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Accept-Charset", utf8Cs);

                // connection-method
                conn.setRequestMethod(req.getMethod().toUpperCase());

                // user agent
                conn.setRequestProperty("User-Agent", userAgent());

                // input stream & output stream
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The form body is written only for POST with a non-null body. Writing opens the
                // connection, so the connect() call below has no further effect.
                if ("POST".equalsIgnoreCase(req.getMethod())
                        && req.getBody() != null) {
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), utf8Cs);
                    wr.write(encodeForm(req.getBody()));

                    wr.flush();
                    wr.close();
                }

                CapLog.debug("CapHttpUtil.doInBackground connect with connTimeout: " + conn.getConnectTimeout()
                        + ", readTimeout: " + conn.getReadTimeout());
                conn.connect();

                // Blocks until the status line arrives. The code is stored before any early return
                // so that onPostExecute can judge success.
                int responseStatusCode = conn.getResponseCode();
                CapLog.debug("CapHttpUtil.doInBackground done with responseStatusCode: " + responseStatusCode);

                // store result to request
                req.withResponseCode(responseStatusCode);

                // Only exactly 200 counts as success. Any other status returns without reading the
                // body, so responseData keeps its previous value, which is null on a first
                // attempt.
                if (responseStatusCode != HttpURLConnection.HTTP_OK) {
                    return "done";
                }

                InputStream ips = conn.getInputStream();
                // The charset is the Content-Type header's charset parameter, with UTF-8 when the
                // header names none.
                String contentType = conn.getContentType();
                int charsetAt = contentType == null ? -1 : contentType.toLowerCase(Locale.US).indexOf("charset=");
                String charEncoding = charsetAt < 0 ? "" : contentType.substring(charsetAt + 8).split(";")[0].trim();
                if (TextUtils.isEmpty(charEncoding)) {
                    charEncoding = utf8Cs;
                }
                InputStreamReader isr = new InputStreamReader(ips, charEncoding);
                BufferedReader reader = new BufferedReader(isr);
                String line = "";
                // readLine drops line endings, so a multi-line body is stored joined without
                // newlines.
                while (null != (line = reader.readLine())) {
                    sbResponse.append(line);
                }
                reader.close();
                isr.close();
                ips.close();

                req.withResponseData(sbResponse.toString());
                return "done";

            } catch (NullPointerException ne) {
                // Every failure path returns done, the same as success. responseCode then keeps
                // its earlier value, 0 on a first attempt, which onPostExecute treats as failure.
                ne.printStackTrace();
                return "done";
            } catch (MalformedURLException me) {
                me.printStackTrace();
                return "done";
            } catch (ProtocolException pe) {
                pe.printStackTrace();
                return "done";
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return "done";
            } finally {
                // The connection is released whatever path the body took.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Runs on the main thread after doInBackground finishes.
         */
        @Override
        protected void onPostExecute(String result) {
            // req is null only when doInBackground never ran.
            if (req == null) {
                return;
            }

            boolean requeue = false;

            boolean isQueued = RequestOptions.isQueued(req.getOptions().getRunMode());
            // Success is judged by the HTTP status alone, so an application error inside a 200
            // body still counts as success here.
            boolean success = (req.getResponseCode() == HttpURLConnection.HTTP_OK);
            try {
                // update state
                req.withState(Request.RequestState.Done);

                // Any successful request, queued or not, resets the scheduler's shared retry
                // count.
                if (success) {
                    // reset retry counter
                    RequestScheduler.getInstance().setRetryCount(0);
                }

                // A queued request leaves the active list first. Removal clears its id from the
                // queue's index, which lets the same Request be added again below.
                if (isQueued) {
                    // remove active request
                    RequestQueue.getInstance().remove(req, RequestQueue.QueueType.ActiveType);

                    // additional requeue if necessary
                    requeue = !success || Request.isRetryable(req.getUrl(), req.getResponseData());
                    // Requeued when the status is not 200, or when a 200 body carries a retryable
                    // error code. For example, a 200 from a URL ending /rpc/client/action with
                    // error code 6811 is requeued and is still reported through onSuccess.
                    if (requeue) {
                        // re-run in try later if requeue is needed
                        req.withState(Request.RequestState.Waiting);

                        // re-add waiting request
                        RequestQueue.getInstance().add(req, RequestQueue.QueueType.WaitingType);

                        // increase failed count to use in retry later
                        RequestScheduler.getInstance().incrementRetryCount();
                        // The retry count is raised before checkAndRun, so checkAndRun already
                        // sees the higher count.
                        RequestScheduler.getInstance().checkAndRun();

                        CapLog.debug("CapHttpUtil.onPostExecute fail returned and pushed queue with url: " + req.getUrl());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // call callback
                if (req.getCallback() != null) {
                    // The callback runs in finally, so it fires even if queue bookkeeping throws.
                    // A requeued request also fires it, once per attempt.
                    if (success) {
                        req.getCallback().onSuccess(req.getResponseCode(), req.getResponseData());

                    } else {
                        req.getCallback().onFailure(req.getResponseCode());

                    }
                }
            }
        }
    }
}
