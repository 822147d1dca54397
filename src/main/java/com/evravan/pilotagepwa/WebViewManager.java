/*
 * Configures the activity's WebView and loads the application URL into it when MainActivity calls
 * load. setHasInternet must come before the first load, because setup reads it once to choose the
 * cache mode and setup runs only on that first load. The WebViewClient shows the version label
 * after the first finished page and hides it after later ones, and swaps in a bundled error page
 * when the root path fails host lookup. The WebChromeClient grants page permission requests only
 * to the application origin over https.
 */
package com.evravan.pilotagepwa;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.evravan.pilotagepwa.databinding.ActivityMainBinding;

import java.net.URI;

public class WebViewManager {
    private ActivityMainBinding binding;
    private WebSettings webSettings;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    /**
     * Set on the first onPageFinished and never cleared.
     */
    private boolean hasWebviewLoaded = false;

    private boolean hasInternet = false;
    private boolean hasBeenSetup = false;

    private AppCompatActivity context;

    WebViewManager(AppCompatActivity context, ActivityMainBinding binding) {
        this.context = context;
        this.binding = binding;
        this.webSettings = this.binding.webview.getSettings();
        this.webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page shows the version label; every later one hides it.
                if (!hasWebviewLoaded) {
                    hasWebviewLoaded = true;
                    binding.versionName.setVisibility(View.VISIBLE);
                } else {
                    binding.versionName.setVisibility(View.GONE);
                }
            }

            /**
             * Si le chemin de l'URL appelée est "/", est une requete adressée à l'application
             *
             * Si l'erreur est ERROR_HOST_LOOKUP
             * Si pas de réseau -> Charger une page d'erreur
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                URI uri = URI.create(request.getUrl().toString());
                // Only errors on a URL whose path is exactly "/" are handled; errors on other
                // paths are ignored and not passed to super.
                if (uri.getPath().equals("/")) {
                    if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
                        binding.webview.loadUrl("file:///android_asset/error.html");
                    }
                    super.onReceivedError(view, request, error);
                }
            }
        };
        this.webChromeClient = new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d("Webview", "onPermissionRequest");
                // The grant or deny decision is posted to the UI thread.
                context.runOnUiThread(() -> {
                    if (request.getOrigin().toString().startsWith("https://") && isApplicationOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                });
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d("Webview", message.message());

                // Returning true marks the message as handled after it is sent to logcat.
                return true;
            }
        };
    }

    public void setHasInternet(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }

    private static boolean isApplicationOrigin(Uri origin) {
        Uri app = Uri.parse(Env.applicationURL);
        // Scheme and host match case-insensitively, the port exactly; a null origin, or an app URL
        // without scheme or host, gives false.
        return origin != null
                && app.getScheme() != null && app.getScheme().equalsIgnoreCase(origin.getScheme())
                && app.getHost() != null && app.getHost().equalsIgnoreCase(origin.getHost())
                && app.getPort() == origin.getPort();
    }

    private void setup() {
        this.webSettings.setAllowContentAccess(true);
        this.webSettings.setDatabaseEnabled(true);
        this.webSettings.setDomStorageEnabled(true);
        this.webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        this.webSettings.setMediaPlaybackRequiresUserGesture(false);
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setSaveFormData(true);
        this.webSettings.setSupportZoom(false);
        // Without internet at setup time, cached content is used even if expired, and the network
        // only when nothing is cached.
        this.webSettings.setCacheMode(!this.hasInternet ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        this.binding.webview.setWebViewClient(this.webViewClient);
        this.binding.webview.setWebChromeClient(this.webChromeClient);
        this.hasBeenSetup = true;
    }

    public void load() {
        if (!this.hasBeenSetup) {
            this.setup();
        }
        String newUrl = Env.applicationURL + "?tablet=true";
        String currentUrl = this.binding.webview.getUrl();
        // Loads only when the WebView has no URL yet or shows another page, such as the bundled
        // error page; repeated calls after network changes leave a loaded application page alone.
        // The layout is first shown here, since setContentView is called on this path.
        if (currentUrl == null || !currentUrl.startsWith(Env.applicationURL)) {
            this.binding.webview.loadUrl(newUrl);
            this.context.setContentView(this.binding.getRoot());
        }
    }

    private void reload() {
        binding.webview.reload();
    }
}
