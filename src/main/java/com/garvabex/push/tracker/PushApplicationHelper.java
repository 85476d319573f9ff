package com.garvabex.push.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers over package info and the "PushTracker" preferences file, which
 * BackgroundHttpRequest also uses.
 */
public class PushApplicationHelper {
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_DEVICE_PLATFORM_ID = "devicePlatformId";
    private static final String GARVABEX_PUSH_REGISTERED = "garvaBexPushRegistered";
    private static final String TAG = "PushApplicationHelper";
    private static final int KEEP_ALIVE_SECONDS = 30;

    /**
     * The app version code is stored with the id so getRegistrationId can reject it after an
     * upgrade. getRegistrationId reads the "PushTracker" file, so pass that file's preferences
     * here.
     */
    public static void storeRegistrationId(SharedPreferences sharedPreferences, String registrationId, int appVersion) {
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * A null isRegistered throws NullPointerException when unboxed.
     */
    public static void setGarvaBexPushRegistered(SharedPreferences sharedPreferences, Boolean isRegistered) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GARVABEX_PUSH_REGISTERED, isRegistered);
        editor.apply();
    }

    public static boolean getGarvaBexPushRegistered(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(GARVABEX_PUSH_REGISTERED, false);
    }

    /**
     * Gets the stored registration ID for the application, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's version name from the {@code PackageManager}.
     */
    static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's name from the {@code PackageManager}.
     */
    static String getAppName(Context context) {
        PackageManager applicationManager = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = applicationManager.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // your app is missing?!
        }
        return (String) (ai != null ? applicationManager.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * @return Application's package from the {@code PackageManager}.
     */
    static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    /**
     * @return Time in ms when application was installed
     */
    static String getInstallTime(Context context) {
        // Stays "0" if the package lookup fails.
        long firstInstallTime = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(firstInstallTime);
    }

    /**
     * @return Time in ms when application was last updated
     */
    static String getLastUpdateTime(Context context) {
        long lastUpdateTime = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(lastUpdateTime);
    }

    /**
     * Get application icon as drawable resource ID
     *
     * @param context garvaBexPush context
     * @return resource drawable ID
     */
    public static int getAppIcon(Context context) {
        // Stays -1 if the package lookup fails.
        int iconId = -1;
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            iconId = packageInfo.applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return iconId;
    }

    /**
     * Referral params go in first, so the fixed keys below replace any same-named referral keys.
     */
    public static Map<String, String> getDeviceInfo(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PushTrackerBack.PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<>();

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        params.put("res", Integer.toString(displayMetrics.widthPixels) + "x" + Integer.toString(displayMetrics.heightPixels));

        // Referral variables
        params.putAll(ReferralReceiver.retrieveReferralParams(context));

        // add the device id
        params.put("_di", PushApplicationHelper.getDevicePlatformId(context));

        // set it to send the device id on each push interaction tracked
        params.put("_sdi", "true");

        // set that device id value to android_id
        params.put("_dit", "android_id");

        // set device platform to android
        params.put("_dp", "android");

        // Read raw, without the app-version check in getRegistrationId. "_tok" is left out when no
        // id is stored.
        String regId = prefs.getString(PushApplicationHelper.PROPERTY_REG_ID, "");
        if(!(regId.equals(""))) {
            params.put("_tok", regId);
        }

        // system version number
        params.put("_dv", android.os.Build.VERSION.RELEASE);
        // sdk version
        params.put("_an_sdk", Integer.toString(Build.VERSION.SDK_INT));

        params.put("_dn", getDeviceName());

        TimeZone tz = TimeZone.getDefault();
        params.put("_tz", tz.getID());


        return params;
    }

    private static String devicePlatformId;
    /**
     * Id to differentiate the device by: a random UUID, generated once and
     * stored in shared preferences so that it's the same one every time.
     * @return unique id for this device
     */
    public synchronized static String getDevicePlatformId(Context context) {
        if(devicePlatformId == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PushTrackerBack.PREFS_NAME,
                    Context.MODE_PRIVATE);

            devicePlatformId = sharedPreferences.getString(PROPERTY_DEVICE_PLATFORM_ID, null);
            if (devicePlatformId == null) {
                devicePlatformId = UUID.randomUUID().toString();
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString(PROPERTY_DEVICE_PLATFORM_ID, devicePlatformId);
                edit.commit();
            }
        }
        return devicePlatformId;
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match is case-sensitive. Manufacturer "acme" with model "X1" gives "Acme X1". Model
        // "acme X1" also gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes. null or "" gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Starts one core thread and adds threads up to maxPoolSize only once the bounded queue is
     * full. Idle threads, core included, end after 30 s. Names look like "PushTrackerTask #1".
     */
    static ThreadPoolExecutor createBackgroundExecutor(final String name,
                                                       int maxPoolSize, int queueCapacity) {
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, name + "Task #" + mCount.getAndIncrement());
            }
        };
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(queueCapacity);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, maxPoolSize, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, workQueue, threadFactory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
