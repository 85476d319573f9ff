/*
 * Handles the Play Store install-referrer broadcast. It URL-decodes the referrer string, splits it
 * into key=value pairs and saves the UTM fields and click_id to a private preferences file.
 * retrieveReferralParams reads the same six keys back, so only those keys survive the round trip.
 */
package com.garvabex.push.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver{

    private static final String PREFS_FILE_NAME = "ReferralParamsFile";

    private static final String[] EXPECTED_PARAMETERS = {
            "utm_source",
            "utm_medium",
            "utm_term",
            "utm_content",
            "utm_campaign",
            "click_id"
    };

    public void onReceive(Context context, Intent intent) {
        // Touch the extras so they get unparcelled; malformed extras abort handling.
        try {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                extras.containsKey(null);
            }
        }
        catch(Exception e)
        {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // GET REFERRER FROM BROADCAST
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null && referrer.length()!=0) {
                String query = null;
                try {
                    // Decoding happens before splitting, so utm_source%3Dnews%26utm_medium%3Demail
                    // becomes utm_source=news&utm_medium=email and yields two pairs; an encoded &
                    // inside a value also splits it.
                    query = URLDecoder.decode(referrer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                } catch (IllegalArgumentException e) {
                    // A '%' not followed by two hex digits: the referrer is split as it came.
                    query = referrer;
                }
                String parts[] = query.split("&");
                for (String part : parts) {
                    String keyvalue[] = part.split("=");
                    // Pairs without a value are skipped: "utm_term=" splits into one element
                    // because trailing empty strings are dropped. From "a=b=c" only "b" is kept.
                    if (keyvalue.length >= 2) {
                        params.put(keyvalue[0], keyvalue[1]);
                    }
                }

                storeReferralParams(context, params);
            }
        }
    }

    /**
     * Merges into the file: only the six expected keys are written, any key missing from params
     * keeps its earlier stored value, and apply writes asynchronously.
     */
    public static void storeReferralParams(Context context, Map<String,String> params) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();

        String value = null;
        for (String param : EXPECTED_PARAMETERS) {
            value = params.get(param);
            if(value != null){
                prefs.putString(param, value);
            }
        }

        prefs.apply();
    }

    /**
     * Returns only keys that have stored values, so an empty map means no referral data was saved.
     */
    public static Map<String,String> retrieveReferralParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String value = null;
        for (String param : EXPECTED_PARAMETERS) {
            value = prefs.getString(param, null);
            if(value != null){
                params.put(param, value);
            }
        }

        return params;
    }

}
