package com.garvabex.push.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garvabex.push.server.TrackerServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as Robolectric boots it from the manifest (MainApplication has started the push
 * session), with the tracker's static state reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = app.getSharedPreferences("PushTracker", 0);

    /**
     * Waits until every tracker request sent so far has run, then delivers their answers.
     */
    protected static void drain() throws Exception {
        Field executor = BackgroundHttpRequest.class.getDeclaredField("MAIN_EXECUTOR");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(new Runnable() {
            public void run() {
            }
        }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From now on the URLs of tracker requests go to the returned list instead of the network.
     */
    protected static List<String> captureRequests() throws Exception {
        drain();
        final List<String> urls = new CopyOnWriteArrayList<String>();
        PushTracker.setOnTestingReceiver(new OnTestingReceiver() {
            public void onRegisterTesting(String registrationUrl) {
            }

            public void onRequestTesting(String url) {
                urls.add(url);
            }
        });
        return urls;
    }

    protected static Map<String, String> params(String url) throws Exception {
        return TrackerServer.parseQuery(url.substring(url.indexOf('?') + 1));
    }

    @After
    public void resetTracker() throws Exception {
        drain();
        PushTracker.instance = null;
        PushTracker.testReceiver = null;
    }
}
