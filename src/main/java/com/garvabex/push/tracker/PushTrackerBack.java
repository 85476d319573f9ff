/*
 * Holds the push tracker's settings and sends tracking events as parameter maps to
 * BackgroundHttpRequest. Each event goes once to the active tracker URL, and once more when a
 * distinct custom URL is set. Install, update and token-refresh reports go through
 * trackApplicationInstallUpdate, which reads the stored version and server flag to pick the event
 * type. handleCallback then starts an asynchronous Firebase token fetch and sends the request.
 * saveInitializationValues writes the key, location flag and a random secret to the PushTracker
 * preferences file, and that secret then keys the SecurePreferences store that holds the app
 * secret.
 */
package com.garvabex.push.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class PushTrackerBack {

    /**
     * Short parameter names sent with tracking requests; the optional ones are added only when the
     * caller passes a non-null value.
     */
    private static final String PARAMS_EVENT_TYPE = "_et";
    private static final String PARAMS_EVENT_NAME = "_en";
    private static final String PARAMS_BROADCAST_ID ="_bi";
    private static final String PARAMS_REPORTING_IDENTIFIERS ="_ri";
    private static final String PARAMS_DEVICE_REPORTING_IDENTIFIERS = "_dri";
    private static final String PARAMS_GEOFENCE_ID ="_gi";

    static final String SDK_VERSION = "1.6.7";


    private String senderId;

    /**
     * Notification icon resource ID; it stays 0 until setIcon is called.
     */
    private int icon;

    public enum EventType{
        INSTALL, UPDATE, RECEIVE, CLICK, DISMISS, PAGE_VIEW, EVENT
    }


    // Default tracker url; a custom one may be set in addition.
    private String trackerUrl = "https://push.tracker.example/event";
    /**
     * Null until setTrackerUrl is called; isCustomTrackerUrlSet treats an empty value, or one
     * equal to trackerUrl, as not set.
     */
    private String customTrackerUrl = null;

    String TAG = "PushTracker";


    OnPushReceiver onPushReceiver = null;

    private OnGarvabexRegistrationReceiver onGarvabexRegistrationReceiver = null;

    /**
     * Preferences keys
     */

    static final String PREFS_VERSION_KEY = "AppVersion"; //String
    static final String PREFS_SERVER_UPDATED = "ServerUpdated"; //Boolean
    static final String PREFS_USE_LOCATION = "UseLocation"; //Boolean

    static final String PREFS_PUSH_TOKEN = "PushToken"; //String
    static final String PREFS_DEVICE_ID = "DeviceId";//String
    static final String PREFS_ENVIRONMENT = "Environment";

    /**
     * Prefixed to each custom variable name so those keys stay apart from the fixed keys listed
     * here.
     */
    static final String PREFS_VAR_PREFIX = "Var:";

    static final String PREFS_KEY= "AppKey"; //String
    static final String PREFS_SECRET= "AppSecret"; //String
    static final String PREFS_NAME = "PushTracker";


	private String appVersion;
    private String appKey;
    private String appSecret;

    private boolean useLocation;

    PushTrackerBack(String appKey, String appSecret, String appVersion, boolean useLocation) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.useLocation = useLocation;


        this.appVersion = appVersion;

    }

    /**
     * Key-only form: appSecret is null and appVersion is empty, so trackApplicationInstallUpdate
     * compares any stored version against "".
     */
    PushTrackerBack(String appKey, boolean useLocation) {
        this(appKey, null, "", useLocation);
    }

    void setOnPushReceiver(OnPushReceiver onPushReceiver) {
        this.onPushReceiver = onPushReceiver;
    }

    OnPushReceiver getOnPushReceiver() {
        return onPushReceiver;
    }

    void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    void setIcon(int icon){
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * apply makes the value visible in memory at once, but the write to disk happens
     * asynchronously.
     */
    void setCustomVariable(SharedPreferences prefs, String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_VAR_PREFIX + name, value);
        editor.apply();
    }

    void trackEvent(Context context, EventType type, String name) {
        trackEvent(context, type, name, null, null, null);
    }

    /**
     * One parameter map is built and reused for both requests, so the custom and default endpoints
     * receive identical fields.
     */
    void trackEvent(Context context, EventType type, String name, String broadcastId, String reportingIdentifiers, String deviceReportingIdentifiers) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_EVENT_TYPE, type.toString());
        params.put(PARAMS_EVENT_NAME, name);
        if(broadcastId != null)  params.put(PARAMS_BROADCAST_ID, broadcastId);
        if(reportingIdentifiers != null) params.put(PARAMS_REPORTING_IDENTIFIERS, reportingIdentifiers);
        if(deviceReportingIdentifiers != null) params.put(PARAMS_DEVICE_REPORTING_IDENTIFIERS, deviceReportingIdentifiers);

        //send a tracking pixel with the custom tracking url if set, else the default one
        BackgroundHttpRequest.sendHttpRequest(context, this, params);

        //also use the default tracker url when a custom one is set
        if(isCustomTrackerUrlSet()) {
            BackgroundHttpRequest.sendHttpRequest(context, this, params, true);
        }
    }

    /**
     * Returns the stored secret key, or a newly generated one if none is stored.
     */
    String getSecretKey(SharedPreferences storage) {
        String secret = storage.getString(PREFS_SECRET, null);
        // Nothing is written here, so the caller must save the returned value; otherwise every
        // call yields a different key.
        if (secret == null) {
            byte[] bytes = new byte[64];
            new SecureRandom().nextBytes(bytes);
            // 64 random bytes give 88 Base64 characters; DEFAULT also inserts line breaks, and
            // these become part of the secret.
            secret = Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        return secret;
    }

    /**
     * Saves common values to shared preferences and to secured storage.
     *
     * @param context
     */
    void saveInitializationValues(Context context) {
        SharedPreferences storage = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String secret = getSecretKey(storage);
        SharedPreferences.Editor settings = storage.edit();

        settings.putString(PREFS_SECRET, secret);
        settings.putString(PREFS_KEY, appKey);
        settings.putBoolean(PREFS_USE_LOCATION, useLocation);

        // commit writes synchronously, so the secret is on disk before it keys SecurePreferences,
        // and a later getSecretKey returns the same key.
        settings.commit();
        SecurePreferences securePref = new SecurePreferences(context, PREFS_NAME, secret, true);
        securePref.put("secret", appSecret);
    }

    /**
     * Tracks application's install or update.
     * Tracks only one install or one change of the version during application life cycle.
     *
     * @param context  Android application context, needed for storage access.
     * @param install         If true, indicates an install or version update, if false indicates a token update.
     */
    synchronized void trackApplicationInstallUpdate(Context context, boolean install) {
        // With install true, a missing stored version or a false ServerUpdated flag means INSTALL,
        // an equal version returns without sending anything, and any other version means UPDATE.
        // For example, stored "2.0" with the flag true and current "2.1" gives UPDATE.
        // synchronized serializes calls on this instance.
        SharedPreferences storage = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String lastVersion = storage.getString(PREFS_VERSION_KEY, null);
        boolean serverUpdated = storage.getBoolean(PREFS_SERVER_UPDATED, false);

        HashMap<String, String> params = new HashMap<String, String>();
        String version = this.getAppVersion();
        // If setSenderId was not called first, the value put here is null, which HashMap accepts.
        params.put("_apid", getSenderId());

        /**
         * Install
         */
        if (install) {
            // lastVersion is checked for null first, so the equals call below never runs on null.
            if (lastVersion == null || !serverUpdated) {
                //set install unconfirmed on local storage
                PushApplicationHelper.setGarvaBexPushRegistered(storage, false);

                params.put(PARAMS_EVENT_TYPE, EventType.INSTALL.toString());

                //create channels for push
                PushManager.getInstance().createDefaultChannels(context);
            } else if (lastVersion.equals(version)) return;
            else{

                params.put(PARAMS_EVENT_TYPE, EventType.UPDATE.toString());

                //create channels for push
                PushManager.getInstance().createDefaultChannels(context);
			}
		}
        /**
         * Token update
         */
        else {
            // A token refresh always sends a generic EVENT named updateToken, whatever version is
            // stored.
            params.put(PARAMS_EVENT_TYPE, EventType.EVENT.toString());
            params.put(PARAMS_EVENT_NAME, "updateToken");
        }

        // Every path reaches this call except the return for an unchanged version.
        handleCallback(context, params);
    }

    void handleCallback(Context context, Map<String, String> params){
        // The token fetch is asynchronous, so the requests below are sent without waiting for the
        // new token to be stored.
        retrieveRegistrationId(context);
        BackgroundHttpRequest.sendHttpRequest(context, this, params);
        if(isCustomTrackerUrlSet()) {
            BackgroundHttpRequest.sendHttpRequest(context, this, params, true);
        }
    }

    // Fetches the Firebase token asynchronously and stores it once available.
    void retrieveRegistrationId(Context context) {
        final SharedPreferences storage = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The version code is read once here, so the token is stored with the version code that
        // was current when the fetch began.
        final int appVersion = PushApplicationHelper.getAppVersionCode(context.getApplicationContext());
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                // A failed fetch is dropped silently and leaves any previously
                                // stored token unchanged.
                                return;
                            }
                            //Store the token
                            String token = task.getResult();
                            PushApplicationHelper.storeRegistrationId(storage, token, appVersion);
                        }
                    });
        } catch (IllegalStateException e) {
            // FirebaseMessaging.getInstance throws this when no default Firebase app exists; the
            // error is logged and no token is requested.
            Log.e("PushTrackerBack", "Firebase app has not been initialized: " + e.getMessage(), e);
        }
    }

    String getTrackerUrl() {
        return getTrackerUrl(false);
    }

    String getTrackerUrl(Boolean useDefault) {
        // The custom URL wins unless the caller asks for the default; useDefault is unboxed only
        // when a custom URL is set.
        if(isCustomTrackerUrlSet() && !useDefault) {
            return customTrackerUrl;
        }
        return trackerUrl;
    }

    /**
     * Set custom tracker url.
     */
    void setTrackerUrl(String trackerUrl) {
        this.customTrackerUrl = trackerUrl;
    }

    /**
     * Check if custom tracking url is set.
     */
    boolean isCustomTrackerUrlSet() {
        // Because the custom URL is compared with trackerUrl, setting the default URL as the
        // custom one does not trigger a second request.
        return (!TextUtils.isEmpty(customTrackerUrl) && !customTrackerUrl.equals(this.trackerUrl));
    }

	String getAppKey() {
		return appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	String getAppVersion() {
        return appVersion;
    }

    String getSenderId() {
        return senderId;
    }

	boolean isUseLocation() {
		return useLocation;
	}

    void setOnGarvabexRegistrationReceiver(OnGarvabexRegistrationReceiver onGarvabexRegistrationReceiver) {
        this.onGarvabexRegistrationReceiver = onGarvabexRegistrationReceiver;
    }

    OnGarvabexRegistrationReceiver getOnGarvabexRegistrationReceiver() {
        return onGarvabexRegistrationReceiver;
    }

    String getVersion(){
        return SDK_VERSION;
    }
}
