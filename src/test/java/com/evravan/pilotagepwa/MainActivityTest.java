/*
 * Builds MainActivity under Robolectric and checks the version label, the microphone permission
 * flow, what the WebView loads, and how its clients answer errors, web permission requests and
 * console lines. It also checks how network receivers and the two server services follow the
 * activity's lifecycle. Small helpers build WebResourceRequest, WebResourceError and
 * PermissionRequest objects so the WebView clients can be called directly. All tests share the
 * application object.
 */
package com.evravan.pilotagepwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evravan.pilotagepwa.Receivers.NetworkBroadcastReceiver;
import com.evravan.pilotagepwa.UDPServer.UDPServerService;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServerService;
import com.evravan.pilotagepwa.databinding.ActivityMainBinding;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Compared exactly with the last loaded URL, query included.
     */
    private static final String APP_URL = "https://app.pilot.example?tablet=true";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The field is static and so survives from one test to the next in the same JVM; nulling
        // it makes each test start without earlier instances.
        NetworkManager.instances = null;
    }

    /** Idles the main looper until the condition holds, as the PingTask answers from its own thread. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds, before the final assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity launchWithMicrophone() throws InterruptedException {
        // Granted before setup, so the activity finds the permission already held and no request
        // dialog is involved.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.findViewById(R.id.webview) != null);
        return activity;
    }

    @Test
    public void launchShowsTheVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The binding is private, so it is read by reflection.
        ActivityMainBinding binding = ReflectionHelpers.getField(activity, "binding");
        assertEquals("1.0.3 (100)", binding.versionName.getText().toString());
    }

    @Test
    public void grantedMicrophoneLoadsTheWebApp() throws InterruptedException {
        MainActivity activity = launchWithMicrophone();
        WebView webview = activity.findViewById(R.id.webview);
        assertEquals(APP_URL, shadowOf(webview).getLastLoadedUrl());
        // no internet inside the test's network namespace
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webview.getSettings().getCacheMode());

        View version = activity.findViewById(R.id.versionName);
        WebViewClient client = shadowOf(webview).getWebViewClient();
        // The label is expected to stay visible after the first finished load and to be hidden
        // after the second.
        client.onPageFinished(webview, APP_URL);
        assertEquals(View.VISIBLE, version.getVisibility());
        client.onPageFinished(webview, APP_URL);
        assertEquals(View.GONE, version.getVisibility());
    }

    @Test
    public void refusedMicrophoneIsAskedAgain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a grant the activity is expected to ask for the microphone on its own; the loop
        // waits until that request is recorded.
        idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // a plain refusal: Android would show the request again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Calling the callback directly stands for the user's answer to the dialog.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        Object secondRequest = shadowOf(activity).getLastRequestedPermission();
        // A new request object means the activity asked again, and no WebView may exist until the
        // permission is granted.
        assertNotSame(firstRequest, secondRequest);
        assertNull(activity.findViewById(R.id.webview));

        // refused with "don't ask again": Android answers at once, so asking again would never end
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame compares identity, so any fresh request, even for the same permission, fails
        // here.
        assertSame(secondRequest, shadowOf(activity).getLastRequestedPermission());
    }

    private static WebResourceRequest request(String url) {
        // Every method but getUrl answers false, so isForMainFrame and the other boolean getters
        // all read as false.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "";
            }
        };
    }

    @Test
    public void hostLookupErrorOnTheAppLoadsTheErrorPage() throws Exception {
        MainActivity activity = launchWithMicrophone();
        WebView webview = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webview).getWebViewClient();

        // As the request is not marked as the main frame, the activity must go by URL: a
        // host-lookup error for an image under the app and a timeout for the app's root both leave
        // the app URL loaded.
        client.onReceivedError(webview, request("https://app.pilot.example/img.png"), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(webview, request("https://app.pilot.example/"), error(WebViewClient.ERROR_TIMEOUT));
        assertEquals(APP_URL, shadowOf(webview).getLastLoadedUrl());

        client.onReceivedError(webview, request("https://app.pilot.example/"), error(WebViewClient.ERROR_HOST_LOOKUP));
        // Only a host-lookup failure for the app's root loads the bundled error page, and that
        // asset must exist and hold HTML.
        assertEquals("file:///android_asset/error.html", shadowOf(webview).getLastLoadedUrl());
        assertTrue(new String(activity.getAssets().open("error.html").readAllBytes()).contains("<html"));
    }

    /**
     * granted stays null until grant or deny is called, so an unanswered request can be told apart
     * from a denial.
     */
    private static class Request extends PermissionRequest {
        final String origin;
        Boolean granted;

        Request(String origin) {
            this.origin = origin;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            // The resource the microphone permission stands behind.
            return new String[]{RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = true;
        }

        @Override
        public void deny() {
            granted = false;
        }
    }

    @Test
    public void onlyTheAppOriginGetsWebPermissions() throws InterruptedException {
        MainActivity activity = launchWithMicrophone();
        WebView webview = activity.findViewById(R.id.webview);
        List<Request> requests = new ArrayList<>();
        // Only the app's exact https origin is expected to be granted; the same host over http and
        // any other host are denied.
        for (String origin : new String[]{"https://app.pilot.example", "http://app.pilot.example", "https://other.example"}) {
            Request request = new Request(origin);
            shadowOf(webview).getWebChromeClient().onPermissionRequest(request);
            requests.add(request);
        }
        assertEquals(Boolean.TRUE, requests.get(0).granted);
        assertEquals(Boolean.FALSE, requests.get(1).granted);
        assertEquals(Boolean.FALSE, requests.get(2).granted);

        // Console text is expected in the log under the tag Webview, unchanged.
        shadowOf(webview).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "app.js", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("Webview").stream().anyMatch(log -> log.msg.equals("hello")));
    }

    @Test
    public void networkChangeRestartsTheServers() {
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the looper's clock by 2.5 seconds so that any delayed start has run; the
        // services are expected to start with UDP first, then the WebSocket server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(UDPServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RaWebSocketServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.pause().stop();
        // Stopping reverses that order and must also unregister every network receiver.
        assertEquals(RaWebSocketServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(UDPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, networkReceivers());
    }

    private long networkReceivers() {
        // Counts only network receivers among all those registered on the application.
        return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.getBroadcastReceiver() instanceof NetworkBroadcastReceiver).count();
    }

    @Test
    public void eachManagerKeepsOneReceiverAcrossResumesAndRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup must leave exactly two; a pause and resume, or a recreate, must not raise the
        // count, so registering again has to replace rather than add.
        assertEquals(2, networkReceivers());
        // as when the permission dialog pauses the activity
        controller.pause().resume();
        assertEquals(2, networkReceivers());
        // as on a rotation
        controller.recreate();
        assertEquals(2, networkReceivers());
    }
}
