/*
 * Handles intents forwarded by PushBroadcastReceiver on the IntentService worker thread. It reads
 * the broadcast id and reporting identifiers from the extras, and for the clear action reports a
 * dismiss event through PushManager.handleCallback.
 */
package com.garvabex.push.tracker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PushIntentService extends IntentService {

    private static final String TAG = "PushIntentService";
    SharedPreferences sharedPreferences;

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sharedPreferences = getApplicationContext().getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);

        // The empty defaults only hold when there are no extras. Bundle.getString returns null for
        // a missing key, so with extras present an absent value arrives as null.
        String broadcastId = "";
        String clickDestination = "";
        String reportingIdentifiers = "";
        String deviceReportingIdentifiers = "";
        if(intent.getExtras() != null) {
            broadcastId = intent.getExtras().getString(PushManager.PROPERTY_BROADCAST_ID);
            clickDestination = intent.getExtras().getString(PushManager.PROPERTY_CLICK_DESTINATION);
            reportingIdentifiers = intent.getExtras().getString(PushManager.PROPERTY_REPORTING_IDENTIFIERS);
            deviceReportingIdentifiers = intent.getExtras().getString(PushManager.PROPERTY_DEVICE_REPORTING_IDENTIFIERS);
        }

        // Actions other than the clear action are received but cause no callback.
        if (intent.getAction().equals(PushManager.ACTION_CLEAR)) {
            handleDismiss(sharedPreferences, broadcastId, reportingIdentifiers, deviceReportingIdentifiers);
        }
    }

    protected final String handleDismiss(SharedPreferences settings, String broadcastId, String reportingIdentifiers, String deviceReportingIdentifiers) {
        PushManager.handleCallback(getApplicationContext(), settings, PushTrackerBack.EventType.DISMISS, broadcastId, reportingIdentifiers, deviceReportingIdentifiers);
        return "";
    }
}
