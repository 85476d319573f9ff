package com.garvabex.push.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Abstracts the functionality to use Push within an Android Application. It provides a simple interface required
 * to begin the tracker and be able to receive push notifications.
 *
 * Use the {@link com.garvabex.push.tracker.PushTracker#sessionStartWithPush(Context, String, String, String)} to start tracking the app in
 * every entry point or activity that is being viewed directly by the user but only the first call to this method creates the instance of
 * the push tracker.
 *
 */
public class PushTracker {

	/**
	 * Created by the first sessionStart or sessionStartWithPush call. Later calls reuse it and
	 * ignore their tracker id, client key and secure flag.
	 */
	protected static PushTrackerBack instance;
	static OnTestingReceiver testReceiver;
	static String lastRequest;
	
	/**
	 * Begins a tracking session for the given tracker id.
	 * <p>
	 * @param context the activity's context
	 * @param trackerID the issued tracker id
	 */
	public static void sessionStart(Context context, String trackerID)
	{
		// The secure flag defaults to true.
		sessionStart(context, trackerID, true);
	}

	/**
	 * Begins a tracking session for the given tracker id. Only the first call creates the tracker instance.
	 * <p>
	 * @param context the activity's context
	 * @param trackerID the issued tracker id
	 * @param useSecure the secure flag for the tracker
	 */
	public static void sessionStart(Context context, String trackerID, boolean useSecure)
	{
		// Only a first call builds the tracker, but the install/update tracking and the session
		// event below run on every call.
		if (instance == null)
			instance = new PushTrackerBack(trackerID, useSecure);
		instance.saveInitializationValues(context);
		instance.trackApplicationInstallUpdate(context, true);
		// Goes through getInstance, which needs the instance set above.
		trackEvent(context, "sessionStart");
	}

	/**
	 * Begins a tracking session with push support.
	 * <p>
	 * @param context the activity's context
	 * @param trackerID the issued tracker id
	 * @param clientKey the issued client key
	 * @param senderId the sender id used to receive push notifications
	 */
	public static void sessionStartWithPush(Context context, String trackerID, String clientKey, String senderId)
	{
		sessionStartWithPush(context, trackerID, clientKey, senderId, true, null);
	}

	/**
	 * Begins a tracking session with push support.
	 * <p>
	 * @param context the activity's context
	 * @param trackerID the issued tracker id
	 * @param clientKey the issued client key
	 * @param senderId the sender id used to receive push notifications
	 * @param pushURL the backend URL for push request
	 */
	public static void sessionStartWithPush(Context context, String trackerID, String clientKey, String senderId, String pushURL)
	{
		sessionStartWithPush(context, trackerID, clientKey, senderId, true, pushURL);
	}

	/**
	 * Begins a tracking session with push support. Only the first call creates the tracker instance.
	 * <p>
	 * @param context the activity's context
	 * @param trackerID the issued tracker id
	 * @param clientKey the issued client key
	 * @param senderId the sender id used to receive push notifications
	 * @param useSecure the secure flag for the tracker
	 * @param pushURL the backend URL for push request, ignored when empty
	 */
	public static void sessionStartWithPush(Context context, String trackerID, String clientKey, String senderId, boolean useSecure, String pushURL)
	{
		if (instance == null) {
			// The app version is read once, when the instance is created.
			String appVersion = PushApplicationHelper.getAppVersionName(context);
			instance = new PushTrackerBack(trackerID, clientKey, appVersion, useSecure);
		}
		// Runs on every call, and must come after the instance exists because setPushUrl uses it
		// directly. An empty URL keeps the current one.
		if (!TextUtils.isEmpty(pushURL)) {
			PushTracker.setPushUrl(pushURL);
		}
		// An empty sender id keeps whatever the instance already holds.
		if (!TextUtils.isEmpty(senderId)) {
			instance.setSenderId(senderId);
		}
		instance.saveInitializationValues(context);
		instance.trackApplicationInstallUpdate(context, true);
		trackEvent(context, "pushSessionStart");
	}

	/**
	 * Tracks a page view event.
	 *
	 * @param context The application context.
	 * @param page Page name
	 */
	public static void trackPageView(Context context, String page)
	{
		getInstance().trackEvent(context, PushTrackerBack.EventType.PAGE_VIEW, page);
	}

	/**
	 * Tracks an event of the given type.
	 *
	 * @param context The application context.
	 * @param eventType The event type.
	 * @param category Category field
	 * @param action Action field
	 * @param label Label field
	 * @param value Value field
	 */
	public static void trackEvent(Context context, PushTrackerBack.EventType eventType, String category, String action, String label, String value)
	{
		getInstance().trackEvent(context, eventType, category, action, label, value);
	}

	/**
	 * Tracks a generic event.
	 *
	 * @param context The application context.
	 * @param category Category field
	 */
	public static void trackEvent(Context context, String category)
	{
		getInstance().trackEvent(context, PushTrackerBack.EventType.EVENT, category);
	}

	/**
	 * Returns the version reported by the tracker instance.
	 *
	 * @return the tracker version
	 */
	public static String getVersion()
	{
		return getInstance().getVersion();
	}

	/**
	 * Set a custom variable for tracking.
	 *
	 * @param context the activity's context
	 * @param key Key
	 * @param value Value
	 */
	public static void setCustomVariable(Context context, String key, String value)
	{
		SharedPreferences sharedpref = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
		getInstance().setCustomVariable(sharedpref, key, value);
	}

	/**
	 * Sets the registration receiver on the tracker instance.
	 *
	 * @param receiver the OnGarvabexRegistrationReceiver
	 */
	public static void setOnGarvabexRegistrationReceiver(OnGarvabexRegistrationReceiver receiver)
	{
		getInstance().setOnGarvabexRegistrationReceiver(receiver);
	}

	/**
	 * Returns the Device ID had been generated for this push instance.
	 * @param context The application context.
	 * @return the Device ID.
	 */
	public static String getDeviceId(Context context)
	{
		// Null until a device id has been stored in the "PushTracker" file.
		SharedPreferences sharedpref = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
		return sharedpref.getString(PushTrackerBack.PREFS_DEVICE_ID, null);
	}

	/**
	 * Returns the Push Token has been generated for this push instance.
	 * @param context The application context.
	 * @return the Push Token.
	 */
	public static String getPushToken(Context context)
	{
		SharedPreferences sharedpref = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
		return sharedpref.getString(PushApplicationHelper.PROPERTY_REG_ID, null);
	}

	/**
	 * Throws instead of returning null when no session was started. The public tracking calls rely
	 * on this check.
	 */
	private static PushTrackerBack getInstance() {
		if (PushTracker.instance == null)
		{
			throw new RuntimeException("Push tracker was not initialized with PushTracker.sessionStart");
		}
		return PushTracker.instance;
	}

	/**
	 * Get the tracking URL for events send
	 *
	 * @return the tracking URL for events
	 */
	public static String getPushUrl()
	{
		// Uses the instance directly without the getInstance check, so a prior sessionStart call
		// is required.
		return PushTracker.instance.getTrackerUrl();
	}

	/**
	 * Set a custom tracking URL for events send
	 *
	 * @param url the tracking URL for events
	 */
	public static void setPushUrl(String url)
	{
		PushTracker.instance.setTrackerUrl(url);
	}
	
	/**
	 * Sets the push receiver on the tracker instance.
	 * 
	 * @param receiver the OnPushReceiver
	 */
	public static void setOnPushReceiver(OnPushReceiver receiver)
	{
		// Like getPushUrl, this requires a started session.
		PushTracker.instance.setOnPushReceiver(receiver);
	}

	/**
	 * Returns the push receiver of the tracker instance, or null if the tracker was not started.
	 * 
	 * @return the OnPushReceiver
	 */
	public static OnPushReceiver getOnPushReceiver()
	{
		// Returns null rather than throwing before a session starts.
		return (PushTracker.instance != null ? PushTracker.instance.onPushReceiver : null);
	}

	/**
	 * Returns the registration receiver of the tracker instance, or null if the tracker was not started.
	 * 
	 * @return the OnGarvabexRegistrationReceiver
	 */
	public static OnGarvabexRegistrationReceiver getGarvabexRegistrationReceiver()
	{
		return (PushTracker.instance != null ? PushTracker.instance.getOnGarvabexRegistrationReceiver() : null);
	}

	static void trackApplicationUpdateToken(Context context) 
	{
		// Does nothing before a session starts.
		if (PushTracker.instance != null) {
			PushTracker.instance.trackApplicationInstallUpdate(context, false);
		}
	}

	static void setOnTestingReceiver(OnTestingReceiver testReceiver)
	{
		PushTracker.testReceiver = testReceiver;
	}

	static OnTestingReceiver getOnTestingReceiver()
	{
		return PushTracker.testReceiver;
	}

	/**
	 * Only the latest request is kept, and each call overwrites the previous one.
	 */
	static void logHttpRequest(String request)
	{
		PushTracker.lastRequest = request;
	}

	static void trackEventTest(Context context, String trackerID, String clientKey, String appVersion, String senderId) {
		// A separate instance that is never stored in the static field, so the running tracker and
		// its URL stay unchanged.
		PushTrackerBack instance = new PushTrackerBack(trackerID, clientKey, appVersion, false);

		SharedPreferences sharedpref = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
		// An absent Environment key reads as true, as in getSelectedTrackerEnvironment, and selects
		// the first URL.
		boolean selectedEnv = sharedpref.getBoolean(PushTrackerBack.PREFS_ENVIRONMENT, true);

		if (selectedEnv)
		{
			instance.setTrackerUrl("https://push.vendor.example/event");
		}
		else
		{
			instance.setTrackerUrl("http://203.0.113.10:8080/event");
		}

		// Only null is skipped here, so an empty sender id is still set.
		if (senderId != null) {
			instance.setSenderId(senderId);
		}
		instance.trackApplicationInstallUpdate(context, true);
	}

	static String getLastHttpRequest()
	{
		// One-shot read: the request is returned and then cleared. A second call without a new
		// logHttpRequest returns null.
		String request = lastRequest;
		lastRequest = null;
		return request;
	}

	public static boolean getSelectedTrackerEnvironment(Context context)
	{
		if (context != null) {
			SharedPreferences sharedpref = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
			// An absent key reads as true here, and a null context gives false.
			return sharedpref.getBoolean(PushTrackerBack.PREFS_ENVIRONMENT, true);
		}
		return false;
	}
	
}
