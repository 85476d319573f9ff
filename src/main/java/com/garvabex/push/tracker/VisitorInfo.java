/*
 * Keeps a visitor record in the given preferences as one dot-joined string: uid, creation time,
 * visit count, current visit, last visit and last order time. getVisitorInfo parses that string or
 * builds a new record with a device-derived uid. updateVisitorSession counts a new visit.
 * updateVisitorInfo writes the string back and restarts the session clock. The clock is static, so
 * every instance in the process shares it.
 */
package com.garvabex.push.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.GregorianCalendar;
import java.util.UUID;

class VisitorInfo {
	/**
	 * 30 * 60000 ms = 1,800,000 ms, which is 30 minutes measured from the last updateVisitorInfo.
	 */
	private static final int SESSION_TIMEOUT = 30 * 60000;
    private String visitorId;
    private Context context;
    private static GregorianCalendar sessionStarted = null;
    private SharedPreferences storage;

    public VisitorInfo(SharedPreferences storage) {
        this.storage = storage;
    }

    public synchronized VisitorInfoRecord getVisitorInfo(Context context) {

        VisitorInfoRecord info = new VisitorInfoRecord();
        String visitorId = storage.getString("visitorId", "");
        if (visitorId.length() > 0) {
            this.visitorId = visitorId;
        }
        if (this.visitorId != null) {
            // The -1 limit keeps trailing empty fields, so "d1.100.2.300.200." splits into six
            // parts with an empty last order time, which is the shape updateVisitorInfo writes.
            String[] cv = this.visitorId.split("\\.", -1);
            info.isNewVisitor = 0;
            info.uid = cv[0];
            info.createTs = cv[1];
            info.visitCount = Integer.parseInt(cv[2]);
            info.currentVisitTs = cv[3];
            info.lastVisitTs = cv[4];

            if (cv.length == 6) {
                info.lastEcommerceOrderTs = cv[5];
            } else {
                info.lastEcommerceOrderTs = "";
            }
        }
        else{
            // Seconds since the epoch as an int string; visitCount starts at 0, so a first
            // updateVisitorSession with no running session raises it to 1.
            String ts = Integer.toString((int)(System.currentTimeMillis() / 1000L));
            info.isNewVisitor = 1;
            info.uid = getDeviceId(context);
            info.createTs = ts;
            info.visitCount= 0;
            info.currentVisitTs = ts;
            info.lastVisitTs = "";
            info.lastEcommerceOrderTs = "";
        }

        return info;
    }

    public void updateVisitorSession(VisitorInfoRecord info, GregorianCalendar now) {
        // Only a first or expired session increases the count and copies currentVisitTs into
        // lastVisitTs; this method does not change currentVisitTs itself.
        if(sessionStarted == null || (now.getTimeInMillis() - sessionStarted.getTimeInMillis()) > SESSION_TIMEOUT) {
            info.visitCount++;
            info.lastVisitTs = info.currentVisitTs;
        }
    }

    public void updateVisitorInfo(VisitorInfoRecord info) {
        visitorId = info.uid+"."+info.createTs+"."+Integer.toString(info.visitCount)+"."+info.currentVisitTs+"."+info.lastVisitTs+"."+info.lastEcommerceOrderTs;
        SharedPreferences.Editor edit = storage.edit();
        edit.putString("visitorId", visitorId);
        edit.apply();
        sessionStarted = new GregorianCalendar();
    }

    private String getDeviceId(Context context) {
        if(context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tManager  = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String tmDevice, tmSerial, androidId;
            tmDevice = ""+tManager.getDeviceId();
            tmSerial = ""+tManager.getSimSerialNumber();
            androidId = ""+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            String deviceId = deviceUuid.toString();
            int n = deviceUuid.hashCode();
            int m = (deviceId+"1").hashCode();
            deviceId = Integer.toHexString(n) + Integer.toHexString(m);
            // The two hex strings have up to 8 digits each, so a 15-character result gets one
            // leading zero to reach 16.
            return deviceId.length() < 16 ? "0" + deviceId : deviceId;
        }
        else{
            return PushTracker.getDeviceId(context);
        }
    }
}
