/*
 * Holds the settings used to show push notifications and their channel, builds them through
 * Builder, and saves or restores them in the private shared-preferences file named by
 * PushTrackerBack.PREFS_NAME. Builder setters fill fields and build() copies them into a new
 * object. writeToPreferences(Context) hands that file to a private writer, which stores each
 * setting under a fixed key and skips unset values. readFromPreferences reads every key with a
 * fallback, turns stored class names back into classes with Class.forName, gathers
 * click-destination keys by prefix, and feeds it all through a Builder again. Saving and restoring
 * therefore go through the same key names, and both sides must change together.
 */
package com.garvabex.push.tracker;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Class is use to hold push notification preferences to be applied when displaying the push
 * notifications received by the app.
 *
 * The preferences are created through a {@link PushPreferences.Builder} and can be stored locally
 * in the app shared preferences and read back from them for later usage.
 */
@SuppressWarnings("unused")
public class PushPreferences {

    private String title;
    private String text;
    private String ticker;
    private String destinationAction;
    private String destinationData;
    private Class<?> destinationClass;
    /**
     * Maps an identifier to its click target. The constructor takes the Builder's map by
     * reference, so it is the same map object the Builder keeps filling.
     */
    private Map<String, IntentData> clickDestinations = new HashMap<String, IntentData>();
    private Class<?> receiverDelegateFactory;
    private int icon;
    private int color = 0;
    private String description;
    private String groupId;
    private String groupName;
    /**
     * -1 marks importance, light colour and lock-screen visibility as unset in an object made by
     * the no-argument constructor; Builder starts importance at 0 instead.
     */
    private int importance = -1;
    private int lightColor = -1;
    private int lockScreenVisibility = -1;
    private boolean lights = false;
    private boolean vibration = true;
    private boolean showBadge = true;
    private boolean bypassDnd = false;
    private String name;
    private Uri sound;
    private long[] vibrationPattern;


    /**
     * Holds one click target, either an action with optional data or a class. The writer checks
     * intentClass first, so a class entry is stored by class name only.
     */
    static class IntentData {

        private String action;
        private String data;
        private Class<?> intentClass;

        private IntentData(String action, String data) {
            this.action = action;
            this.data = data;
        }

        private IntentData(Class<?> intentClass) {
            this.intentClass = intentClass;
        }

        String getAction() {
            return action;
        }

        String getData() {
            return data;
        }

        Class<?> getIntentClass() {
            return intentClass;
        }

    }

    private PushPreferences() {
        // Default constructor
    }

    /**
     * clickDestinations is shared, not copied: calling addClickDestinationIntent on the same
     * Builder after build() also changes this object's map.
     */
    private PushPreferences(Builder builder) {
        this.title = builder.title;
        this.text = builder.text;
        this.ticker = builder.ticker;
        this.destinationAction = builder.destinationAction;
        this.destinationData = builder.destinationData;
        this.destinationClass = builder.destinationClass;
        this.clickDestinations = builder.clickDestinations;
        this.receiverDelegateFactory = builder.receiverDelegateFactory;
        this.icon = builder.icon;
        this.color = builder.color;
        this.description = builder.description;
        this.groupId = builder.groupId;
        this.groupName = builder.groupName;
        this.importance = builder.importance;
        this.lightColor = builder.lightColor;
        this.lockScreenVisibility = builder.lockScreenVisibility;
        this.lights = builder.lights;
        this.vibration = builder.vibration;
        this.showBadge = builder.showBadge;
        this.bypassDnd = builder.bypassDnd;
        this.sound = builder.sound;
        this.vibrationPattern = builder.vibrationPattern;
        this.name = builder.name;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getTicker() {
        return ticker;
    }

    public String getDestinationAction() {
        return destinationAction;
    }

    public String getDestinationData() {
        return destinationData;
    }

    public Class<?> getDestinationClass() {
        return destinationClass;
    }

    public Class<?> getReceiverDelegateFactory() {
        return receiverDelegateFactory;
    }

    /**
     * Returns null when no destination was added under the key.
     */
    IntentData getClickDestination(String key) {
        return clickDestinations.get(key);
    }

    public int getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    public int getLightColor() {
        return lightColor;
    }

    public int getLockScreenVisibility() {
        return lockScreenVisibility;
    }

    public boolean isLightsEnabled() {
        return lights;
    }

    public boolean isVibrationEnabled() {
        return vibration;
    }

    public boolean isShowBadgeEnabled() {
        return showBadge;
    }

    public boolean isBypassDndEnabled() {
        return bypassDnd;
    }

    public Uri getSound() {
        return sound;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    /**
     * Returns a Builder instance to create the PushPreferences
     * @return a PushPreferences.Builder instance.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each value goes under a fixed key that readFromPreferences reads back. A value skipped here
     * leaves whatever an earlier write stored under that key, and that earlier value is what a
     * later read returns.
     */
    private void writeToPreferences(SharedPreferences sharedpref) {
        SharedPreferences.Editor editor = sharedpref.edit();
        // Editor.putString with a null value removes the key, so a null title or ticker is read
        // back as the application label.
        editor.putString("title", this.title);
        editor.putString("text", this.text);
        editor.putString("ticker", this.ticker);
        editor.putString("destinationAction", this.destinationAction);
        editor.putString("destinationData", this.destinationData);
        // Only the class name is stored, because a Class can't be put in preferences; the reader
        // resolves it again by name.
        if (this.destinationClass != null) {
            editor.putString("destinationClass", this.destinationClass.getName());
        }
        if (this.receiverDelegateFactory != null) {
            editor.putString("receiverDelegateFactory", this.receiverDelegateFactory.getName());
        }
        if (this.clickDestinations != null && this.clickDestinations.size() > 0) {
            // Keys are built from a prefix plus the identifier, e.g. identifier "open" with action
            // "VIEW" and data "x" gives "clickDestination.action.open"="VIEW" and
            // "clickDestination.data.open"="x".
            for (Map.Entry<String, IntentData> entry : this.clickDestinations.entrySet()) {
                if (entry.getValue().intentClass != null) {
                    editor.putString("clickDestination.class." + entry.getKey(), entry.getValue().intentClass.getName());
                } else {
                    // A null data value removes its key, so on reading that destination gets null
                    // data.
                    editor.putString("clickDestination.action." + entry.getKey(), entry.getValue().action);
                    editor.putString("clickDestination.data." + entry.getKey(), entry.getValue().data);
                }
            }
        }
        // Icons of 0 or below aren't stored, and a read then falls back to the app icon.
        if (this.icon > 0) {
            editor.putInt("icon", this.icon);
        }
        editor.putInt("color", this.color);
        // Importance of 0 or below isn't stored. That includes the Builder default of 0, which
        // reads back as NotificationManager.IMPORTANCE_DEFAULT.
        if (this.importance > 0) {
            editor.putInt("importance", this.importance);
        }
        // A null or empty name isn't stored, and the read falls back to its default name.
        if (this.name != null && !this.name.isEmpty()) {
            editor.putString("name", this.name);
        }
        if (this.description != null && !this.description.isEmpty()) {
            editor.putString("description", this.description);
        }
        // Group id and name are stored only as a pair, when both are non-empty; if either is
        // missing, both read back as their defaults.
        if (this.groupId != null && this.groupName != null && !this.groupId.isEmpty() && !this.groupName.isEmpty()) {
            editor.putString("groupId", this.groupId);
            editor.putString("groupName", this.groupName);
        }
        // Always stored, so a -1 here reads back as -1 rather than as a default.
        editor.putInt("lightColor", this.lightColor);
        editor.putInt("lockScreenVisibility", this.lockScreenVisibility);
        editor.putBoolean("lights", this.lights);
        editor.putBoolean("vibration", this.vibration);
        editor.putBoolean("showBadge", this.showBadge);
        editor.putBoolean("bypassDnd", this.bypassDnd);
        if (this.sound != null) {
            editor.putString("sound", this.sound.toString());
        }
        // An empty array becomes "[]" and then "", which getPatternFromString turns into a null
        // pattern, not an empty array.
        if (this.vibrationPattern != null) {
            // Stored as a plain comma separated list, e.g. "0,250,250,250"
            editor.putString("vibrationPattern", Arrays.toString(this.vibrationPattern).replaceAll("\\[|\\]|\\s+",""));
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read in the same process straight after sees the new values.
        editor.apply();
    }

    /**
     * Writes these push preferences into the application shared preferences file.
     *
     * @param context The application context.
     */
    public void writeToPreferences(Context context) {
        // Uses the same file and MODE_PRIVATE as readFromPreferences and the tracker's own
        // preference reads.
        writeToPreferences(context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Reads the push preferences from shared preferences.
     *
     * @param context The application context.
     */
    public static PushPreferences readFromPreferences(Context context) {
        // Every missing key is replaced by a default, so this returns a complete object even when
        // nothing was ever written.
        SharedPreferences sharedpref = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The application label is the fallback for both title and ticker.
        String applicationName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);

        Class<?> destinationClass = null;
        String destinationClassName = sharedpref.getString("destinationClass", null);
        // A stored class name that no longer resolves is dropped silently and leaves the
        // destination class null.
        if (destinationClassName != null) {
            try {
                destinationClass = Class.forName(destinationClassName);
            } catch (ClassNotFoundException ignored) { }
        }

        Class<?> receiverDelegateFactory = null;
        String receiverDelegateFactoryName = sharedpref.getString("receiverDelegateFactory", null);
        if (receiverDelegateFactoryName != null) {
            try {
                receiverDelegateFactory = Class.forName(receiverDelegateFactoryName);
            } catch (ClassNotFoundException ignored) { }
        }

        // The two setDestinationIntent overloads set separate fields, so a restored action/data
        // pair and a restored class can both be present.
        Builder pushPreferencesBuilder = new PushPreferences.Builder()
                .setTitle(sharedpref.getString("title", applicationName))
                .setText(sharedpref.getString("text", null))
                .setTicker(sharedpref.getString("ticker", applicationName))
                .setDestinationIntent(sharedpref.getString("destinationAction", null), sharedpref.getString("destinationData", null))
                .setDestinationIntent(destinationClass)
                .setReceiverDelegateFactory(receiverDelegateFactory)
                .setIcon(sharedpref.getInt("icon", PushApplicationHelper.getAppIcon(context)))
                .setColor(sharedpref.getInt("color", 0))
                .setDescription(sharedpref.getString("description", "Default Push Vendorly Channel"))
                .setGroup(sharedpref.getString("groupId", "Push Vendorly Group"), sharedpref.getString("groupName", "Push Vendorly Group"))
                .setName(sharedpref.getString("name", "Push Vendorly"))
                .setImportance(sharedpref.getInt("importance", NotificationManager.IMPORTANCE_DEFAULT))
                .setLightColor(sharedpref.getInt("lightColor", -1))
                .setLockScreenVisibility(sharedpref.getInt("lockScreenVisibility", -1))
                .enableLights(sharedpref.getBoolean("lights", false))
                .enableVibration(sharedpref.getBoolean("vibration", true))
                .showBadge(sharedpref.getBoolean("showBadge", true))
                .setBypassDnd(sharedpref.getBoolean("bypassDnd", false))
                .setSound(Uri.parse(sharedpref.getString("sound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())))
                .setVibrationPattern(PushPreferences.getPatternFromString(sharedpref.getString("vibrationPattern", "0,250,250,250")));

        // Action and data for one identifier come as separate keys, in no set order from getAll(),
        // so they are gathered per identifier before being added.
        HashMap<String, String> actions = new HashMap<String, String>();
        HashMap<String, String> datas = new HashMap<String, String>();
        HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

        Map<String, ?> entries = sharedpref.getAll();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            if (entry.getKey().startsWith("clickDestination.action")) {
                // The +1 skips the dot after the prefix: "clickDestination.action.open" gives the
                // identifier "open".
                actions.put(entry.getKey().substring("clickDestination.action".length() + 1), (String)entry.getValue());
            } else if (entry.getKey().startsWith("clickDestination.data")) {
                datas.put(entry.getKey().substring("clickDestination.data".length() + 1), (String)entry.getValue());
            } else if (entry.getKey().startsWith("clickDestination.class")) {
                try {
                    // A class that can't be loaded is logged and its destination is left out of
                    // the result.
                    classes.put(entry.getKey().substring("clickDestination.class".length() + 1), Class.forName((String)entry.getValue()));
                } catch (ClassNotFoundException e1) {
                    Log.d("PushTracker", "Could not find class: " + e1.getMessage(), e1);
                }
            }
        }

        // Only identifiers that have an action key are restored; each is paired with its data by
        // identifier, or null if there is none. A data key without an action is ignored.
        for (Map.Entry<String, String> entry : actions.entrySet()) {
            pushPreferencesBuilder.addClickDestinationIntent(entry.getKey(), entry.getValue(), datas.get(entry.getKey()));
        }

        // Class entries go in after action entries, so if both kinds of key exist for one
        // identifier, the class entry replaces the action one.
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            pushPreferencesBuilder.addClickDestinationIntent(entry.getKey(), entry.getValue());
        }

        return pushPreferencesBuilder.build();
    }

    /**
     * Turns a comma-separated string into longs, e.g. "0,250,250,250" gives {0, 250, 250, 250}.
     * Long.parseLong throws on any item that isn't a plain number, which is why the writer strips
     * the spaces.
     */
    private static long[] getPatternFromString(String pattern) {
        String[] values = pattern.isEmpty() ? new String[0] : pattern.split(",");
        long[] patternCopy = null;
        // Empty input, as stored for an empty pattern, and input made only of commas, such as ",",
        // give no items and a null pattern.
        if (values.length > 0) {
            patternCopy = new long[values.length];
            int i = 0;
            for (String item : values) {
                patternCopy[i++] = Long.parseLong(item);
            }
        }
        return patternCopy;
    }

    /**
     * Defaults match the stored object except importance, which starts at 0 here. An icon of 0
     * means unset, and the writer skips it.
     */
    public static class Builder {

        private String title;
        private String text;
        private String ticker;
        private String destinationAction;
        private String destinationData;
        private Class<?> destinationClass;
        private Map<String, IntentData> clickDestinations = new HashMap<String, IntentData>();
        private Class<?> receiverDelegateFactory;
        private int icon;
        private int color = 0;
        private String description;
        private String groupId;
        private String groupName;
        private int importance;
        private int lightColor = -1;
        private int lockScreenVisibility = -1;
        private boolean lights = false;
        private boolean vibration = true;
        private boolean showBadge = true;
        private boolean bypassDnd = false;
        private String name;
        private Uri sound;
        private long[] vibrationPattern;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTicker(String ticker) {
            this.ticker = ticker;
            return this;
        }

        /**
         * A null or blank identifier drops the destination without any error. Reusing an
         * identifier replaces its earlier destination of either kind.
         */
        public Builder addClickDestinationIntent(String identifier, String action, String data) {
            IntentData intentData = new IntentData(action, data);
            if (this.clickDestinations == null) {
                this.clickDestinations = new HashMap<String, IntentData>();
            }
            if (identifier != null && !identifier.trim().equals("")) {
                this.clickDestinations.put(identifier, intentData);
            }
            return this;
        }

        /**
         * Follows the same identifier rules as the action/data overload; the class given may be
         * null.
         */
        public Builder addClickDestinationIntent(String identifier, Class<?> intentClass) {
            IntentData intentData = new IntentData(intentClass);
            if (this.clickDestinations == null) {
                this.clickDestinations = new HashMap<String, IntentData>();
            }
            if (identifier != null && !identifier.trim().equals("")) {
                this.clickDestinations.put(identifier, intentData);
            }
            return this;
        }

        /**
         * Only sets the action and data fields; any destination class set before stays as it is.
         */
        public Builder setDestinationIntent(String action, String data) {
            this.destinationAction = action;
            this.destinationData = data;
            return this;
        }

        public Builder setDestinationIntent(Class<?> destinationClass) {
            this.destinationClass = destinationClass;
            return this;
        }

        public Builder setReceiverDelegateFactory(Class<?> receiverDelegateFactory) {
            this.receiverDelegateFactory = receiverDelegateFactory;
            return this;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setGroup(String groupId, String groupName) {
            this.groupId = groupId;
            this.groupName = groupName;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        public Builder setLightColor(int lightColor) {
            this.lightColor = lightColor;
            return this;
        }

        public Builder setLockScreenVisibility(int lockScreenVisibility) {
            this.lockScreenVisibility = lockScreenVisibility;
            return this;
        }

        public Builder enableLights(boolean lights) {
            this.lights = lights;
            return this;
        }

        public Builder enableVibration(boolean vibration) {
            this.vibration = vibration;
            return this;
        }

        public Builder showBadge(boolean showBadge) {
            this.showBadge = showBadge;
            return this;
        }

        public Builder setBypassDnd(boolean bypassDnd) {
            this.bypassDnd = bypassDnd;
            return this;
        }

        public Builder setSound(Uri sound) {
            this.sound = sound;
            return this;
        }

        public Builder setVibrationPattern(long[] vibrationPattern) {
            this.vibrationPattern = vibrationPattern;
            return this;
        }

        /**
         * Each call makes a new object, but all objects built from the same Builder share its
         * click-destination map.
         */
        public PushPreferences build() {
            return new PushPreferences(this);
        }

    }

}
