/*
 * Sends one tracker request per call as an AsyncTask. sendHttpRequest builds the task and fills
 * the caller's params map with SDK, app, clock, visitor, custom-variable and device values, then
 * queues the task on a single-worker executor. In the background the params are URL-encoded onto
 * the tracker URL and POSTed with Basic auth, and IO failures are retried with growing sleeps; if
 * a testing receiver is set, it gets the URL and nothing is sent. Back on the main thread,
 * onPostExecute stores the app version, a 2xx flag and any returned deviceId in shared
 * preferences, and hands the deviceId to the registration receiver.
 */
package com.garvabex.push.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs with no execute arguments; the work uses the fields set at construction, and the result is
 * null when nothing was received.
 */
public class BackgroundHttpRequest  extends AsyncTask<String, String, BackgroundHttpRequest.HttpResponse> {
    /**
     * The pattern has no grouping and no fixed digits, so the random number is written plainly,
     * e.g. 42 becomes "42" with no leading zeros.
     */
    private static final DecimalFormat randomNumberFormat = new DecimalFormat("######");
    /**
     * Traced through doInBackground: attempt 1 fails and sleeps 20 s, attempt 2 sleeps 60 s,
     * attempt 3 sleeps 120 s, and a failed attempt 4 gives up at once. That is four attempts and
     * 200 s of sleep in all.
     */
    private static final int[] RETRIES_SECONDS = new int[] { 20, 60, 120, 120 };
    private static final String TAG = "PushTracker";
    /**
     * One worker and a queue of 256. Once 256 requests wait behind a running one, a further
     * request is logged and dropped.
     */
    private static final ThreadPoolExecutor MAIN_EXECUTOR = PushApplicationHelper.createBackgroundExecutor(
            TAG, 1 /*threads*/, 256 /*max queue size*/);

    /**
     * Tracker URL chosen by pushTrackerBack. It may already carry a query string, which
     * doInBackground handles.
     */
    private String url;
    private Context context;
    private Map<String, String> params;
    private String appVersion;
    /**
     * The Authorization header is only sent when both appKey and appSecret are non-null.
     */
    private String appKey;
    private String appSecret;
    private boolean useLocation;

    /**
     * Holds the WebView user agent when the task is built on the main thread, and "PushTracker"
     * otherwise.
     */
    private String userAgent;

    private PushTrackerBack pushTrackerBack;

    /**
     * Stays 0 until downloadUrl gets a response code; it is written on the background thread.
     */
    private int lastResponseStatus  = 0;

    public int getRequestStatusResponse() {
        return lastResponseStatus;
    }

    public static void sendHttpRequest(Context context, PushTrackerBack pushTrackerBack,
                                       Map<String, String> params) {
        sendHttpRequest(context, pushTrackerBack, params, false);
    }

    public static void sendHttpRequest(Context context, PushTrackerBack pushTrackerBack,
                                       Map<String, String> params, boolean useDefaultUrl) {
        // The constructor reads the user agent on the calling thread, so calling this from the
        // main thread is what yields the WebView value.
        BackgroundHttpRequest request = new BackgroundHttpRequest(context, pushTrackerBack, params, useDefaultUrl);
        // This has to run before the task executes, because doInBackground encodes this.params. It
        // adds entries straight into the caller's map.
        request.initializeRequestParams(context);
        try {
            // This is rejected once 256 tasks already wait behind the running one. The request is
            // then logged and lost, with no retry.
            request.executeOnExecutor(MAIN_EXECUTOR);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Tracker request queue is full, request dropped", e);
        }
    }

    public BackgroundHttpRequest(Context context, PushTrackerBack pushTrackerBack,
                                 Map<String, String> params) {
        this(context, pushTrackerBack, params, false);
    }

    public BackgroundHttpRequest(Context context, PushTrackerBack pushTrackerBack,
                                 Map<String, String> params, boolean useDefaultUrl) {
        this.pushTrackerBack = pushTrackerBack;
        this.url = pushTrackerBack.getTrackerUrl(useDefaultUrl);
        this.params = params;
        this.appVersion = pushTrackerBack.getAppVersion();
        this.appKey = pushTrackerBack.getAppKey();
        this.appSecret = pushTrackerBack.getAppSecret();
        this.useLocation = pushTrackerBack.isUseLocation();
        // Computed here rather than in the background, since getUserAgentString only tries the
        // WebView on the main thread.
        this.userAgent = getUserAgentString(context);
        this.context = context;
    }

    // Only used in unit tests
    protected BackgroundHttpRequest(String url, Map<String, String> params,
                                    String appVersion, String appKey, String appSecret,
                                    boolean useLocation, String userAgent) {
        // Both context and pushTrackerBack are null here. onPostExecute therefore skips the
        // preference writes, and initializeRequestParams cannot run, since it calls
        // pushTrackerBack.
        this.url = url;
        this.params = params;
        this.appVersion = appVersion;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.useLocation = useLocation;
        this.userAgent = userAgent;
        this.context = null;
        this.pushTrackerBack = null;
    }

    protected class HttpResponse {
        private int status;
        private String content;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getContent() {
            return content;
        }

        /**
         * Lines are joined without separators, so "{\n\"a\":1\n}" becomes "{\"a\":1}". If a read
         * fails, content stays null, which onPostExecute treats like an empty body.
         */
        private void readStream(InputStream stream) {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            String line;
            try {
                br = new BufferedReader(new InputStreamReader(stream));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                this.content = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the request URL from the tracker URL and the params, then sends it
     * away from the main UI thread, retrying on IO errors.
     */
    @Override
    protected HttpResponse doInBackground(String... params) {
        String queryUrl = null;
        try {
            String delim = "?";
            if (url.indexOf(delim) > 0) {
                delim = "&";
            }
            queryUrl = url + delim + getParamsAsString(this.params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // In testing mode the URL is only reported. Returning null makes onPostExecute leave the
        // preferences untouched.
        OnTestingReceiver otr = PushTracker.getOnTestingReceiver();
        if(otr != null) {
            otr.onRequestTesting(queryUrl);
            return null;
        }

        // If there's a io, retry according to a number of retries, with increasing sleeps
        int triesCount = 0;
        // A cancel is only noticed between attempts; it does not cut short a sleep or a connection
        // already running.
        while (!this.isCancelled()) {
            try {
                // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so error
                // replies also end up in the retry path below.
                return downloadUrl(queryUrl);
            } catch (IOException e) {
                // The sleep is read before triesCount is increased, so attempt n waits
                // RETRIES_SECONDS[n-1].
                long sleepTime = TimeUnit.SECONDS.toMillis(RETRIES_SECONDS[triesCount]);
                triesCount++;
                if (triesCount >= RETRIES_SECONDS.length) {
                    Log.e(TAG, "IO Exception encountered in POST, giving up after failed attempt #" + triesCount);
                    break;
                }
                Log.w(TAG, "IO Exception encountered in POST, will retry, failed attempt #" + triesCount);
                SystemClock.sleep(sleepTime);
            }
        }
        // Reached after the last failed attempt or after a cancel, and leads onPostExecute to
        // return without doing anything.
        return null;
    }

    /**
     * Reads the device id from the response and stores the result in shared preferences.
     */
    @Override
    protected void onPostExecute(HttpResponse result) {
        if(result == null) {
            return;
        }

        // Integer division maps 200 to 299 onto 2. For example, 204/100 = 2 gives true, and
        // 302/100 = 3 gives false.
        boolean serverUpdated = result.getStatus()/100 == 2;

        // Update shared preferences with the result.
        String deviceId = null;
        try {
            String jsonString = result.getContent();
            if(!(jsonString == null || jsonString.isEmpty())) {
                Object json = new JSONTokener(jsonString).nextValue();
                if (json != null) {
                    // If "deviceId" is absent, deviceId stays null and the stored one is kept.
                    deviceId = ((JSONObject) json).optString("deviceId", null);

                    // The receiver is told about the deviceId before the preferences are written.
                    if (PushTracker.getGarvabexRegistrationReceiver() != null && deviceId != null) {
                        // Notify with push tracker device id.
                        PushTracker.getGarvabexRegistrationReceiver().onDeviceReceive(deviceId);
                    }
                }
            }

            // The version and the server-updated flag are stored even when the body is empty or
            // has no deviceId.
            if(context != null) {
                SharedPreferences sp = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                spe.putString(PushTrackerBack.PREFS_VERSION_KEY, appVersion);

                spe.putBoolean(PushTrackerBack.PREFS_SERVER_UPDATED, serverUpdated);
                if(deviceId != null) {
                    spe.putString(PushTrackerBack.PREFS_DEVICE_ID, deviceId);
                }
                // apply writes to disk asynchronously; the in-memory preferences change at once.
                spe.apply();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error encountered parsing JSON response", e);
        }
    }

    /**
     * Given a URL, establishes an HttpUrlConnection, sends a POST request
     * and returns the status and the body of the response.
     */
    public BackgroundHttpRequest.HttpResponse downloadUrl(String queryUrl) throws IOException {
        HttpURLConnection urlConnection;
        BackgroundHttpRequest.HttpResponse result = null;

        URL url = new URL(queryUrl);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", this.userAgent);

        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        // The POST carries no body. All params travel in the query string built by doInBackground.
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);
        if(this.appKey != null && this.appSecret != null) {
            // NO_WRAP keeps the Base64 text on one line, so the header holds no newline. Key "k"
            // and secret "s" give the encoding of "k:s".
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((this.appKey + ":" + this.appSecret).getBytes(),
                    Base64.NO_WRAP));
        }

        try {
            // Starts the query
            urlConnection.connect();
            result = new BackgroundHttpRequest.HttpResponse();
            // The response code is read before the body, so lastResponseStatus is set even when
            // getInputStream throws.
            this.lastResponseStatus  =  urlConnection.getResponseCode();

            result.setStatus(urlConnection.getResponseCode());
            result.readStream(urlConnection.getInputStream());
            return result;
        } finally {
            // The connection is released both after a successful read and when an exception goes
            // out to the retry loop.
            urlConnection.disconnect();
        }
    }

    /**
     * Pairs follow the map's iteration order, and a null value is sent as empty. For example, {"a
     * b": null} becomes "a+b=", and an empty map gives "", leaving the URL ending in "?".
     */
    private String getParamsAsString(Map<?, ?> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Object key : params.keySet()) {
            if (result.length() != 0) {
                result.append('&');
            }
            Object value = params.get(key);
            if (value == null) {
                value = "";
            }
            result.append(URLEncoder.encode(key.toString(), "UTF-8"));
            result.append('=');
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }


    /**
     * Keys already in the map with these names are overwritten. Device info is added last, so its
     * keys replace any earlier ones with the same name.
     */
    public void initializeRequestParams(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);

        GregorianCalendar today = new GregorianCalendar();

        //region  REQUIRED PARAMS
        params.put("_sv", PushTrackerBack.SDK_VERSION);
        params.put("_ak", pushTrackerBack.getAppKey());
        params.put("_av", pushTrackerBack.getAppVersion());
        params.put("rec", "1");
        // A uniform value from 0 to 999999, new for each request.
        params.put("r", randomNumberFormat.format(new Random().nextInt(1000000)));
        // Hour, minute and second of the local clock in the default time zone.
        params.put("h", Integer.toString(today.get(Calendar.HOUR_OF_DAY)));
        params.put("m", Integer.toString(today.get(Calendar.MINUTE)));
        params.put("s", Integer.toString(today.get(Calendar.SECOND)));
        //endRegion  REQUIRED PARAMS


        //region   Visitor variables
        VisitorInfo visitorInfoUtil = new VisitorInfo(sharedPreferences);
        VisitorInfoRecord visitorInfoRecord = visitorInfoUtil.getVisitorInfo(context);
        // The session is updated before the values are copied, so the params carry the record as
        // changed for this request; updateVisitorInfo then receives that same record.
        visitorInfoUtil.updateVisitorSession(visitorInfoRecord, today);
        params.put("_id", visitorInfoRecord.uid);
        params.put("_idts", visitorInfoRecord.createTs);
        params.put("_idvc", Integer.toString(visitorInfoRecord.visitCount));
        params.put("_idn", Integer.toString(visitorInfoRecord.isNewVisitor));
        params.put("_viewts", visitorInfoRecord.lastVisitTs);
        visitorInfoUtil.updateVisitorInfo(visitorInfoRecord);
        //endRegion   Visitor variables

        //region Custom Variables

        params.put("_cvar", BackgroundHttpRequest.getCustomVariablesJson(sharedPreferences));

        //endregion

        params.putAll(PushApplicationHelper.getDeviceInfo(context));
    }

    /**
     * Creating a WebView is only tried on the main thread. Any exception it throws, like a call
     * from another thread, yields the fallback.
     */
    private String getUserAgentString(Context context) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            try{
                WebView webView = new WebView(context);
                return webView.getSettings().getUserAgentString();
            } catch (Exception e) {
                // Silence is gold
            }
        }
        return TAG; // fall-back
    }

    /**
     * Each preference whose key has the variable prefix becomes one indexed pair. For example, key
     * prefix+"plan" with value "pro" gives {"0":["plan","pro"]}. Indices follow the iteration
     * order of getAll.
     */
    private static String getCustomVariablesJson(SharedPreferences sharedPreferences) {
        JSONObject cvarObj = new JSONObject();

        int numVars = 0;
        for(Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            if(entry.getKey().startsWith(PushTrackerBack.PREFS_VAR_PREFIX)) {
                JSONArray varArray = new JSONArray();
                varArray.put(entry.getKey().substring(PushTrackerBack.PREFS_VAR_PREFIX.length()));
                // The value is put as is, without URL encoding.
                varArray.put(entry.getValue());
                try {
                    cvarObj.put(Integer.toString(numVars), varArray);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // The index grows even when the put fails, so a failed entry leaves a gap in the
                // numbering.
                numVars++;
            }
        }

        // This JSON text is URL-encoded later, along with the other params, by getParamsAsString.
        return cvarObj.toString();
    }
}
