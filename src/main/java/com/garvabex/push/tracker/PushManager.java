/*
 * Holds the push payload keys and action names shared across the tracker, plus a lazily created
 * singleton that manages notification channels. On Android 8.0 (API 26) and later,
 * createDefaultChannels deletes every channel of the app and recreates two from PushPreferences,
 * one with badges and one without. Their ids come from the tracker version, and both join a
 * channel group that is created on demand. handleCallback is the static path the receive and click
 * handlers use to report events to PushTracker.trackEvent; its errors are logged rather than
 * thrown.
 */
package com.garvabex.push.tracker;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Manage Push Notifications
 */
public class PushManager {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // action constants
    public static final String ACTION_CLICK = "com.garvabex.push.ACTION_CLICK";
    public static final String ACTION_CLEAR = "com.garvabex.push.ACTION_CLEAR";
    public static final String ACTION_GEOFENCE = "com.garvabex.push.action.ACTION_GEOFENCE";

    public static final String ACTION_PROVIDERS_CHANGED = "android.location.PROVIDERS_CHANGED";

    // push payload keys
    public static final String PROPERTY_IS_GEOFENCE_UPDATE = "p:isGeofenceUpdate";
    public static final String PROPERTY_BROADCAST_ID = "p:broadcastId";
    public static final String PROPERTY_CLICK_DESTINATION = "p:clickDestination";
    public static final String PROPERTY_REPORTING_IDENTIFIERS = "p:reportingIdentifiers";
    public static final String PROPERTY_DEVICE_REPORTING_IDENTIFIERS = "p:deviceReportingIdentifiers";
    public static final String PROPERTY_BADGE_COUNT = "p:badgeCount";
    public static final String PROPERTY_TICKER = "p:ticker";
    public static final String PROPERTY_TITLE = "p:title";
    public static final String PROPERTY_TEXT = "p:text";

	/* registration keys */

    public static final String ACCOUNT_EMAIL_KEY = "_em";
    public static final String PHONE_NUMBER_KEY = "_pn";
    public static final String DEVICE_TYPE_ID_KEY = "_dit";
    public static final String DEVICE_PLATFORM_KEY = "_dp";

    /**
     * Set only by getInstance; shared() never creates it and throws until getInstance has run at
     * least once.
     */
    private volatile static PushManager instance = null;

    private String registrationId;

    private PushManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Get a shared instance of the PushManager
     * Only recommended to be used when you know the application has been initialized.
     * @return PushManager
     */
    public static PushManager shared() {
        if (instance == null) {
            throw new IllegalStateException("PushManager.register(activity) should have been called in order to be able to access shared instance");
        }
        return instance;
    }

    /**
     * Deleting first matters because addNotificationChannel skips ids that already exist. Without
     * it, changed preferences would never reach an existing channel, and channels with other ids,
     * such as ones named after another tracker version, would remain.
     */
    void createDefaultChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // delete existing channels first
            removeNotificationChannels(context);

            NotificationChannel notificationChannel = getDefaultChannel(context, getDefaultChannelId(), true);
            NotificationChannel notificationChannelNoBadge = getDefaultChannel(context, getDefaultChannelIdNoBadge(), false);
            addNotificationChannel(context, notificationChannel);
            addNotificationChannel(context, notificationChannelNoBadge);
        }
    }

    void removeNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    notificationManager.deleteNotificationChannel(channel.getId());
                }
            }
        }
    }

    /**
     * Returns null below API 26 and does not register the channel; addNotificationChannel does
     * that. The badge-less channel's name gets a suffix, so "Alerts" becomes "Alerts No Badge".
     * Lights and vibration are set only when enabled, otherwise the channel keeps its defaults.
     */
    NotificationChannel getDefaultChannel(Context context, String channelId, boolean enableBadges) {
        NotificationChannel notificationChannel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PushPreferences preferences = PushPreferences.readFromPreferences(context);
            String name = preferences.getName();
            if (!enableBadges) {
                name += " No Badge";
            }
            String description = preferences.getDescription();
            NotificationChannelGroup group = new NotificationChannelGroup(preferences.getGroupId(), preferences.getGroupName());
            int importance = preferences.getImportance();
            int visibility = preferences.getLockScreenVisibility();
            boolean canBypassDND = preferences.isBypassDndEnabled();

            notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setDescription(description);

            // set lights
            if (preferences.isLightsEnabled()) {
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(preferences.getLightColor());
            }

            // set vibration properties
            if (preferences.isVibrationEnabled()) {
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(preferences.getVibrationPattern());
            }

            // set application icon badge enabled
            notificationChannel.setShowBadge(enableBadges);

            // set can bypass do not disturb
            notificationChannel.setBypassDnd(canBypassDND);

            // set lock screen visibility
            notificationChannel.setLockscreenVisibility(visibility);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                boolean groupAdded = false;
                List<NotificationChannelGroup> notificationChannelGroups = notificationManager.getNotificationChannelGroups();
                if (notificationChannelGroups != null) {
                    Iterator<NotificationChannelGroup> iterator = notificationChannelGroups.iterator();
                    while (iterator.hasNext()) {
                        // Compares group ids so the group is created only once, even though both
                        // default channels build it.
                        if (iterator.next().getId().equals(group.getId())) {
                            groupAdded = true;
                            break;
                        }
                    }
                }
                if (!groupAdded) {
                    notificationManager.createNotificationChannelGroup(group);
                }
                // The channel joins the group only when a NotificationManager is available;
                // otherwise it is returned with no group.
                notificationChannel.setGroup(group.getId());
            }
        }
        return notificationChannel;
    }

    /**
     * Creates the channel only when no channel with its id exists, so an existing channel keeps
     * its settings. A null context or channel, or an API level below 26, does nothing.
     */
    void addNotificationChannel(Context context, NotificationChannel channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context != null && channel != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel(channel.getId()) == null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }


    /**
     * Tracks event and calls back
     *
     */
    public static void handleCallback(final Context context, SharedPreferences sharedPreferences, final PushTrackerBack.EventType eventType, final String broadcastId, final String reportingIdentifiers, String deviceReportingIdentifiers) {
        try {

            // The event is sent with an empty string as its second value. Any exception from
            // tracking is logged, so callers such as the listener service and the landing activity
            // carry on.
            PushTracker.trackEvent(context, eventType, "", broadcastId, reportingIdentifiers, deviceReportingIdentifiers);
        } catch (Exception e) {
            Log.e("PushTracker", e.getMessage(), e);
        }
    }

    /**
     * Channel id derived from the tracker version
     */
    String getDefaultChannelId() {
        // Both channel ids depend on PushTracker.instance being set and change together: version V
        // gives the ids V and V_NoBadge.
        return PushTracker.instance.getVersion();
    }

    /**
     * Channel id derived from the tracker version, for the channel without badges
     */
    String getDefaultChannelIdNoBadge() {
        return PushTracker.instance.getVersion() + "_NoBadge";
    }
}
