package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the WebView's page loading (registered in robolectric.properties; nothing renders
 * here): loadUrl and reload fetch an http page as the WebView would, and report a page that can't
 * be reached to the WebViewClient, or that the page has loaded.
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
        if (url == null || !url.startsWith("http")) return;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                failure = e.toString();
            }
            final String description = failure;
            mainHandler.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null) return;
                if (description != null) {
                    client.onReceivedError(realView, WebViewClient.ERROR_CONNECT, description, url);
                } else {
                    client.onPageFinished(realView, url);
                }
            });
        }).start();
    }
}
