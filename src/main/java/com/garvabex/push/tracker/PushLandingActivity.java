/*
 * Handles a tap on a push notification: it reads the push identifiers from the launching intent's
 * extras, reports a click event through PushManager.handleCallback, then picks and starts the
 * activity to open. The target is chosen in this order: a named click destination stored in
 * PushPreferences, an http or https URL in the payload, the configured default destination, and
 * finally the app's launch intent. All push extras are copied onto whichever intent is started.
 */
package com.garvabex.push.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

/**
 * Intercept click from the status bar to allow for tracking the click and custom handling
 */
public class PushLandingActivity extends Activity {
	/**
	 * Loaded in onCreate from the tracker's private preferences file and passed on to the click
	 * callback.
	 */
	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = this.getApplicationContext().getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);

		Bundle extras = getIntent().getExtras();
		// These empty defaults apply only when the intent has no extras at all; a missing key in
		// non-null extras gives null instead.
		String broadcastId = "";
		String clickDestination = "";
		String reportingIdentifiers = "";
		String deviceReportingIdentifiers = "";

		if (extras != null) {
			broadcastId = extras.getString(PushManager.PROPERTY_BROADCAST_ID);
			clickDestination = extras.getString(PushManager.PROPERTY_CLICK_DESTINATION);
			reportingIdentifiers = extras.getString(PushManager.PROPERTY_REPORTING_IDENTIFIERS);
			deviceReportingIdentifiers = extras.getString(PushManager.PROPERTY_DEVICE_REPORTING_IDENTIFIERS);
		}

		handleClick(sharedPreferences, broadcastId, clickDestination, reportingIdentifiers, deviceReportingIdentifiers, extras);
	}

	protected final Intent handleClick(SharedPreferences sharedPreferences, String broadcastId, String clickDestination, String reportingIdentifiers, String deviceReportingIdentifiers, Bundle extras) {
		PushPreferences preferences = PushPreferences.readFromPreferences(this);

		// send the click callback tracking
		PushManager.handleCallback(this.getApplicationContext(), sharedPreferences, PushTrackerBack.EventType.CLICK, broadcastId, reportingIdentifiers, deviceReportingIdentifiers);

		// handle dynamic click action if available
		Intent intent = null;
		if (clickDestination != null && !clickDestination.trim().equals("")) {
			PushPreferences.IntentData click = preferences.getClickDestination(clickDestination);
			if (click != null) {
				if (click.getIntentClass() != null) {
					intent = new Intent(getApplicationContext(), click.getIntentClass());
				} else if (click.getData() != null) {
					// The stored action may be the name of an Intent constant, such as
					// ACTION_VIEW, which getIntentConstant turns into its string value.
					String action = getIntentConstant(click.getAction());
					intent = new Intent(action, Uri.parse(click.getData()));
				} else {
					String action = getIntentConstant(click.getAction());
					intent = new Intent(action);
				}
			} else {
				String lcClickDestination = clickDestination.toLowerCase(Locale.US);
				if (lcClickDestination.startsWith("http://") || lcClickDestination.startsWith("https://")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickDestination));
				}
			}
		}

		if (intent == null) {
			if (preferences.getDestinationClass() != null) {
				intent = new Intent(getApplicationContext(), preferences.getDestinationClass());
			} else if (preferences.getDestinationAction() != null && preferences.getDestinationData() != null) {
				if (preferences.getDestinationAction() != null) {
					if (preferences.getDestinationData() != null) {
						intent = new Intent(preferences.getDestinationAction(), Uri.parse(preferences.getDestinationData()));
					} else {
						intent = new Intent(preferences.getDestinationAction());
					}
				}
			}
		}

		int flags;

		if (intent == null) {
			intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
			// Only the launch-intent fallback omits FLAG_ACTIVITY_NEW_TASK; both branches keep the
			// intent's own flags and add SINGLE_TOP and CLEAR_TOP.
			flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| intent.getFlags();
		} else {
			flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| intent.getFlags()
					| Intent.FLAG_ACTIVITY_NEW_TASK;
		}

		// add all the extras of the push
		if (extras != null) {
			intent.putExtras(extras);
		}

		// setFlags replaces all flags, which is why the intent's existing flags were merged in
		// above.
		intent.setFlags(flags);
		startActivity(intent);

		return intent;
	}

	/**
	 * Looks up a static field of Intent by name through reflection. Any failure, such as no such
	 * field, a null name or a non-String value, returns the input unchanged: "ACTION_VIEW" becomes
	 * "android.intent.action.VIEW", while "my.custom.OPEN" is returned as is.
	 */
	private String getIntentConstant(String constantName) {
		String intentConstant = null;
		try {
			java.lang.reflect.Field field = Intent.class.getDeclaredField(constantName);
			intentConstant = (String) field.get(null);
		} catch (Exception e) {
			// The intentConstant was not found so use the original
		}
		if (intentConstant != null) {
			return intentConstant;
		} else {
			return constantName;
		}
	}

}
