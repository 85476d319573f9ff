package com.garvabex.push.tracker;

import android.content.Intent;

/**
 * interface to return Intent which has all push info
 */
public interface OnPushReceiver {
    /**
     * Receives the intent carrying the push extras.
     */
    void onReceive(Intent intent);
}
