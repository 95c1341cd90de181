/*
 * Fetches the page on a background thread, then reports to the WebViewClient on the main looper:
 * failed src resources first, then a connect error or onPageFinished.
 */
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WebView's page loading (registered in robolectric.properties; nothing renders
 * here): loadUrl and reload fetch an http page and the files its src attributes name, as the
 * WebView would, and report to the WebViewClient each of those files that answers with an HTTP
 * error, then a page that can't be reached, or that the page has loaded.
 */
@Implements(WebView.class)
public class ExtenderWebViewShadow extends ShadowWebView {

    @RealObject
    private WebView realView;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        fetch(url);
    }

    @Implementation
    protected void reload() {
        super.reload();
        fetch(getLastLoadedUrl());
    }

    private void fetch(final String url) {
        // Non-http URLs fetch and report nothing, where a real WebView would still finish loading
        // them.
        if (url == null || !url.startsWith("http")) return;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String failure = null;
            Map<String, Integer> failedResources = new LinkedHashMap<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The page's images and scripts are fetched too, as the WebView does.
                    Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(
                            new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    while (src.find()) {
                        URL resource = new URL(new URL(url), src.group(1));
                        HttpURLConnection resourceConnection = (HttpURLConnection) resource.openConnection();
                        int status = resourceConnection.getResponseCode();
                        resourceConnection.disconnect();
                        if (status >= 400) failedResources.put(resource.toString(), status);
                    }
                }
                connection.disconnect();
            } catch (IOException e) {
                failure = e.toString();
            }
            final String description = failure;
            mainHandler.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null) return;
                for (Map.Entry<String, Integer> failed : failedResources.entrySet()) {
                    client.onReceivedHttpError(realView, subresource(failed.getKey()), new WebResourceResponse(
                            "text/plain", "UTF-8", failed.getValue(), "Error", Collections.emptyMap(), null));
                }
                if (description != null) {
                    client.onReceivedError(realView, WebViewClient.ERROR_CONNECT, description, url);
                } else {
                    // Unlike a real WebView, this sends no onPageStarted, and a main page with an
                    // HTTP error status ends here without onReceivedHttpError.
                    client.onPageFinished(realView, url);
                }
            });
        }).start();
    }

    private static WebResourceRequest subresource(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
