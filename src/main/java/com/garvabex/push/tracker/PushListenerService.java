/*
 * Receives Firebase Cloud Messaging tokens and data messages for the push tracker. A new token is
 * stored with the app version code, passed to any registered registration receiver, and reported
 * to the tracker. Each incoming message is copied into a Bundle. Messages without a broadcast id
 * go to a configured ReceiverDelegate factory. Otherwise, or when no factory is set, the app's
 * OnPushReceiver is notified, a notification is shown, and a receive event is tracked. The
 * notification's tap and dismiss actions carry the same identifiers to PushLandingActivity and
 * PushIntentService, so clicks and clears can be reported.
 */
package com.garvabex.push.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Firebase service to listen and display push notification
 */
public class PushListenerService extends FirebaseMessagingService {

    private static final String TAG = PushListenerService.class.getName();
    /**
     * Payload keys with this prefix are saved as variables in shared preferences each time a
     * notification is built, with the prefix removed.
     */
    private static final String VARIABLE_PREFIX = "v:";
    /**
     * Because the id is fixed, each new notification replaces the previous one in the tray instead
     * of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Register for push
     *
     * @param registrationId
     */
    @Override
    public void onNewToken(String registrationId) {
        // The token is persisted before the registration receiver and the tracker update run, so
        // both see the stored value.
        super.onNewToken(registrationId);

        Log.d(TAG, "onTokenRefresh: " + registrationId);

        // persist the token on the client device
        PushApplicationHelper.storeRegistrationId(getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE), registrationId, PushApplicationHelper.getAppVersionCode(getApplicationContext()));
        if (PushTracker.getGarvabexRegistrationReceiver() != null) {
            PushTracker.getGarvabexRegistrationReceiver().onTokenReceive(registrationId);
        }

        PushTracker.trackApplicationUpdateToken(this);
    }

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);

        Map<String, String> data = message.getData();

        // Firebase data values are all strings, so the bundle holds only string extras; the
        // getString calls below and in sendNotification rely on this.
        Bundle bundle = new Bundle();
        for (String key : data.keySet()) {
            bundle.putString(key, data.get(key));
        }

        String broadcastId = bundle.getString(PushManager.PROPERTY_BROADCAST_ID);
        String reportingIdentifiers = bundle.getString(PushManager.PROPERTY_REPORTING_IDENTIFIERS);
        String deviceReportingIdentifiers = bundle.getString(PushManager.PROPERTY_DEVICE_REPORTING_IDENTIFIERS);

        // Stays false for tracked pushes that have a non-empty broadcast id, so they always reach
        // the display and tracking path. An external push also reaches it when no delegate factory
        // is configured.
        boolean pnHandled = false;
        if (broadcastId == null || broadcastId.trim().equals("")) {
            // this was not an garvaBex Push message but rather an external message coming directly from Firebase
            // use provided delegate method if available
            Log.d("PushTracker", "Handling external push message - finding delegate method");
            pnHandled = handleExternalPush(PushPreferences.readFromPreferences(this), bundle);
        }

        if (!pnHandled) {
            OnPushReceiver pushReceiver = PushTracker.getOnPushReceiver();
            if (pushReceiver != null) {
                // The app receiver gets a fresh intent carrying the full payload before the
                // notification is shown.
                Intent intent = new Intent();
                intent.putExtras(bundle);
                pushReceiver.onReceive(intent);
            }

            // display the notification
            handleReceivePush(bundle);

            // track received push
            PushManager.handleCallback(getApplicationContext(), sharedPreferences, PushTrackerBack.EventType.RECEIVE, broadcastId, reportingIdentifiers, deviceReportingIdentifiers);

        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String messageId) {
        super.onMessageSent(messageId);
    }

    /**
     * Displays a notification for the received push
     *
     * @param bundle
     * @return Notification that has been sent, null if none has been sent
     */
    protected final Notification handleReceivePush(Bundle bundle) {
        Notification notification = null;

        if (bundle != null && !bundle.isEmpty()) {
            notification = sendNotification(bundle);
        }

        return notification;
    }

    /**
     * Tries to find ReceiverDelegate and processes the Bundle
     *
     * @param bundle
     * @return boolean true when a ReceiverDelegate factory is configured, false when not
     */
    @SuppressWarnings("unchecked")
    protected final boolean handleExternalPush(PushPreferences preferences, Bundle bundle) {
        boolean handled = false;

        ReceiverDelegate delegate = null;
        if (preferences.getReceiverDelegateFactory() != null) {
            try {
                // get method getInstance() from the factory class
                final Method method = preferences.getReceiverDelegateFactory().getMethod("getInstance");
                Log.d("PushTracker", "method retrieved = " + method);
                if (method != null) {
                    // static method - null as the first param is appropriate here a ReceiverDelegate instance is returned
                    delegate = (ReceiverDelegate) method.invoke(null);
                    Log.d("PushTracker", "delegate instance retrieved = " + delegate);
                    if (delegate != null) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        delegate.receive(intent);
                    } else {
                        Log.w("PushTracker", "Delegate class not returned from factory method getInstance()");
                    }
                } else {
                    Log.w("PushTracker", "Could not find method with signature 'public static com.garvabex.push.tracker.ReceiverDelegate getInstance()' in class " +
                            preferences.getReceiverDelegateFactory().getCanonicalName());
                }
            } catch (Exception e) {
                Log.e("PushTracker", "Could not call delegate method: " + e.getMessage(), e);
            }
            handled = true;
        } else {
            Log.e("PushTracker", "no getReceiverDelegateFactory found....");
        }
        return handled;
    }

    /**
     * Displays notification
     */
    private Notification sendNotification(Bundle bundle) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = null;
        try {
            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
            PushPreferences preferences = PushPreferences.readFromPreferences(context);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Example: key "v:color" with value "red" is stored under
            // PushTrackerBack.PREFS_VAR_PREFIX + "color". This happens even when no notification
            // follows because the icon is not set.
            for (String key : bundle.keySet()) {
                if (key.startsWith(VARIABLE_PREFIX)) {
                    Object value = bundle.get(key);
                    if (value != null) {
                        editor.putString(PushTrackerBack.PREFS_VAR_PREFIX + key.substring(VARIABLE_PREFIX.length()), value.toString());
                    }
                }
            }

            // apply writes the variables to disk in the background, and the notification is built
            // without waiting for it.
            editor.apply();

            // Ticker, title and text each fall back to the configured default when the payload
            // value is missing or empty.
            String ticker = bundle.getString(PushManager.PROPERTY_TICKER);
            if (ticker == null || ticker.equals("")) {
                ticker = preferences.getTicker();
            }

            String title = bundle.getString(PushManager.PROPERTY_TITLE);
            if (title == null || title.equals("")) {
                title = preferences.getTitle();
            }

            String text = bundle.getString(PushManager.PROPERTY_TEXT);
            if (text == null || text.equals("")) {
                text = preferences.getText();
            }

            int icon = preferences.getIcon();
            int color = preferences.getColor();
            long[] vibrationPattern = null;
            if (preferences.isVibrationEnabled()) {
                vibrationPattern = preferences.getVibrationPattern();
            }

            // A non-positive icon id skips the notification entirely, and the method returns null.
            if (icon > 0) {
                // clear intents are handled by the intent service

                // delete intent
                Intent deleteIntent = new Intent(PushManager.ACTION_CLEAR);
                // An explicit class plus ACTION_CLEAR send a dismissal to the intent service with
                // the same identifiers, so the clear can be tracked.
                deleteIntent.setClass(context, PushIntentService.class);
                deleteIntent.putExtra(PushManager.PROPERTY_BROADCAST_ID, bundle.getString(PushManager.PROPERTY_BROADCAST_ID));
                deleteIntent.putExtra(PushManager.PROPERTY_REPORTING_IDENTIFIERS, bundle.getString(PushManager.PROPERTY_REPORTING_IDENTIFIERS));
                deleteIntent.putExtra(PushManager.PROPERTY_DEVICE_REPORTING_IDENTIFIERS, bundle.getString(PushManager.PROPERTY_DEVICE_REPORTING_IDENTIFIERS));

                // click intent
                Intent clickIntent = new Intent(context, PushLandingActivity.class);
                // The landing activity needs FLAG_ACTIVITY_NEW_TASK because it is started from a
                // PendingIntent outside any activity task.
                clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                clickIntent.putExtra(PushManager.PROPERTY_BROADCAST_ID, bundle.getString(PushManager.PROPERTY_BROADCAST_ID));
                clickIntent.putExtra(PushManager.PROPERTY_CLICK_DESTINATION, bundle.getString(PushManager.PROPERTY_CLICK_DESTINATION));
                clickIntent.putExtra(PushManager.PROPERTY_REPORTING_IDENTIFIERS, bundle.getString(PushManager.PROPERTY_REPORTING_IDENTIFIERS));
                clickIntent.putExtra(PushManager.PROPERTY_DEVICE_REPORTING_IDENTIFIERS, bundle.getString(PushManager.PROPERTY_DEVICE_REPORTING_IDENTIFIERS));
                clickIntent.putExtra(PushManager.PROPERTY_TEXT, bundle.getString(PushManager.PROPERTY_TEXT));

                // create the pending intent needed to create the notification
                PendingIntent notifyDeletePIntent;
                PendingIntent notifyPIntent;
                // From Android 12 (API 31) a PendingIntent must state its mutability, so
                // FLAG_IMMUTABLE is added there. Request code 0 with FLAG_UPDATE_CURRENT means
                // each notification updates the extras of the existing pending intents instead of
                // creating new ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    notifyDeletePIntent = PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    notifyPIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    //noinspection WrongConstant
                    notifyDeletePIntent = PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    //noinspection WrongConstant
                    notifyPIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                }

                // default new-style channel with badge enabled
                String channelId = PushManager.getInstance().getDefaultChannelId();

                // the default channel is used only if a non-zero badge number is passed in the payload and badges are enabled within the push preferences
                String badgeCount = bundle.getString(PushManager.PROPERTY_BADGE_COUNT);
                // Example: a badgeCount of "3" with badges enabled keeps the badge channel and
                // later sets the number 3. A value of "0", an empty or missing value, or badges
                // disabled all switch to the no-badge channel.
                boolean useDefaultChannel = true;
                if (badgeCount == null ||
                        badgeCount.equals("") ||
                        badgeCount.equals("0") ||
                        !preferences.isShowBadgeEnabled()) {
                    // switch to the no-badge channel
                    channelId = PushManager.getInstance().getDefaultChannelIdNoBadge();
                    useDefaultChannel = false;
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(icon)
                        .setColor(color)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text))
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setDeleteIntent(notifyDeletePIntent)
                        .setContentIntent(notifyPIntent)
                        .setAutoCancel(true);

                if (notificationManager != null) {
                    if (useDefaultChannel) {
                        // set the application badge icon
                        builder.setNumber(Integer.parseInt(badgeCount));
                        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // below API 26 the priority is set on the notification; otherwise the channel determines the importance
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    }
                    if (vibrationPattern != null) {
                        builder.setVibrate(vibrationPattern);
                    }

                    // build the notification and display it in the notification tray
                    notification = builder.build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Application has not been initialized:" + e.getMessage(), e);
        }
        return notification;
    }

}
