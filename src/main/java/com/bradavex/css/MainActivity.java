package com.bradavex.css;

import android.app.Activity;

/**
 * The launcher activity; in the full app it hosts the JavaScript UI, which is not part of this
 * project.
 */
public class MainActivity extends Activity {
}
