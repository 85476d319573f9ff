/*
 * Callback contract for code that handles a received Intent.
 */
package com.garvabex.push.tracker;

import android.content.Intent;

public interface ReceiverDelegate {
    void receive(Intent intent);
}
