/*
 * Keeps the app running under Robolectric as one long JUnit test that main launches. The test sets
 * up the fake device and builds MainActivity. It then loops every 100 ms, advancing the main
 * looper and turning the app's service start and stop requests into Robolectric service
 * lifecycles. A daemon thread reads standard input, and its latch ends the loop when the stream
 * closes. Shutdown then stops the activity, handles the requests this causes, and destroys any
 * service still held.
 */
package com.evravan.pilotagepwa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric and does Android's part until standard input closes: the
 * network's sticky broadcast, the user's yes to the microphone, the main looper, and the services
 * that the app asks to start or stop. Run by `mvn -q test-compile exec:exec` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // The exit status is 0 only when the test passed, so a caller can tell a clean shutdown
        // from a failure.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Sent before the activity is built, so the sticky intent is already there when a
        // connectivity receiver is registered during setup.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();

        CountDownLatch inputClosed = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try {
                // What is read is discarded; only the end of the stream matters.
                while (System.in.read() != -1) { }
            } catch (Exception ignored) {
            }
            inputClosed.countDown();
        });
        reader.setDaemon(true);
        reader.start();

        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        while (!inputClosed.await(100, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices(app, services);
        }
        // Pausing and stopping the activity is expected to request its services to stop; the next
        // runServices destroys those, and the forEach destroys any still left in the map.
        activity.pause().stop();
        runServices(app, services);
        services.values().forEach(ServiceController::destroy);
    }

    @SuppressWarnings("unchecked")
    private static void runServices(Application app, Map<String, ServiceController<? extends Service>> services) throws Exception {
        Intent intent;
        // Stops are drained before starts, so a service that is stopped and started again within
        // one tick is destroyed and then built as a fresh instance.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Only onCreate is run for a new service, and a start request for a class already in
            // the map is ignored.
            if (!services.containsKey(name)) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                services.put(name, Robolectric.buildService(type, intent).create());
            }
        }
    }
}
