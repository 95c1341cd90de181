/*
 * Shows the extender's own configuration page in a WebView so the user can rename its network, and
 * replaces the page with an error dialog when loading fails. onCreate configures the view and
 * loads ExtenderUrl. The WebViewClient sends main-frame load errors and HTTP error statuses to one
 * of two dialogs, chosen by whether WiFi is on. Each dialog either reloads ExtenderUrl or leaves
 * through onBackPressed. The menu drives the WebView's history, and pop-up windows requested by
 * the page open as child WebViews.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WifiExtenderSettingsActivity extends AppCompatActivity {

    /******************** Constants **********************/
    public static final String ExtenderUrl = "http://extender-setup.example/main.html";
    /**
     * Name prefix of an extender that has not been renamed. WifiExtenderCheckActivity looks for it
     * anywhere in the connected SSID to decide whether to offer this page.
     */
    public static final String DefaultSsidPrefix = "KING_";

    /******************** Members **********************/
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup UI components
        setContentView(R.layout.activity_wifi_extender);
        mWebView = findViewById(R.id.webView);
        // Settings and clients are installed before loadUrl, so the very first load already
        // reports its errors through them.
        configureWebView();

        // Load the extender configuration webpage
        mWebView.loadUrl(ExtenderUrl);
    }

    @Override
    public void onBackPressed() {
        // Replacing the extender page with an empty one before leaving ends its loading and
        // scripts while the activity finishes.
        mWebView.loadUrl("about:blank");
        super.onBackPressed();
    }

    /******************** Menu functions **********************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.extender_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                mWebView.reload();
                return true;
            case R.id.menu_back:
                mWebView.goBack();
                return true;
            case R.id.menu_forward:
                mWebView.goForward();
                return true;
            // Done leaves the same way as the back key, including blanking the page.
            case R.id.menu_done:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /******************** Error popup handling **********************/
    private void showWifiError() {
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so callers on any thread can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Make webview load a blank page
                mWebView.loadData("<html><body></body></html>", "text/html", "UTF-8");
                // The blank page loaded just above keeps the failed page, or WebView's own error
                // page, from showing behind the dialog.
                AlertDialog alert = new AlertDialog.Builder(WifiExtenderSettingsActivity.this)
                        .setMessage(R.string.wifi_off_message)
                        .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            // Try again reloads the start page rather than the URL that failed, so
                            // any navigation inside the site is lost.
                            public void onClick(DialogInterface dialog, int which) {
                                // Try to load the extender configuration webpage again
                                mWebView.loadUrl(ExtenderUrl);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel leaves the activity through onBackPressed, returning to
                                // whatever started it.
                                onBackPressed();
                            }
                        })
                        .show();
                // Set after show(). Touching outside will not dismiss it, but the back key still
                // can, which closes the dialog without running either button's action.
                alert.setCanceledOnTouchOutside(false);
            }
        });
    }

    private void showConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Make webview load a blank page
                mWebView.loadData("<html><body></body></html>", "text/html", "UTF-8");
                // Same dialog as showWifiError except for the message. It is used for HTTP error
                // statuses and for load failures while WiFi is on.
                AlertDialog alert = new AlertDialog.Builder(WifiExtenderSettingsActivity.this)
                        .setMessage(R.string.page_load_error_message)
                        .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Try to load the extender configuration webpage again
                                mWebView.loadUrl(ExtenderUrl);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        })
                        .show();
                alert.setCanceledOnTouchOutside(false);
            }
        });
    }

    /******************** Web view management **********************/
    private void configureWebView() {
        // General settings
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport zooms out so the whole page width fits on screen at
        // first load.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // With multiple-window support on, window-opening requests from the page go to
        // onCreateWindow in the WebChromeClient below.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Disable safe browsing on Android 8 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setSafeBrowsingEnabled exists only from API 26, hence the version check.
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Errors can arrive after the user has already left, so no dialog is shown for a
                // finishing activity.
                if (isFinishing()) {
                    // Bad state, don't continue
                    return;
                }
                // Called for an HTTP error status on any resource. Only the page itself failing
                // replaces it; a failed image or script leaves the page up.
                if (request.isForMainFrame()) {
                    showConnectionError();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The API 23+ overload forwards to the older signature so both share one handling
                // path. Like the older one, it acts only on the page itself, not its subresources.
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                if (isFinishing()) {
                    // Bad state, don't continue
                    return;
                }

                System.out.println("errorCode; " + errorCode);
                System.out.println("description; " + description);
                System.out.println("failingUrl; " + failingUrl);

                // Check wifi status and report appropriate error
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                // WiFi being off gets its own message; every other failure uses the generic
                // page-load message.
                if (!wifiManager.isWifiEnabled()) {
                    // Wifi is turned off on this device
                    showWifiError();
                } else {
                    // Wifi is on, but the page could not be loaded
                    showConnectionError();
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new window is a child WebView placed inside the current one, not a separate
                // screen.
                WebView newWebView = new WebView(getApplicationContext());
                view.addView(newWebView);

                // resultMsg carries a WebViewTransport. Setting the new WebView on it and sending
                // the message hands the window back to the page that asked for it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                // Returning true tells WebView that a window was supplied.
                return true;
            }
        });
    }

}
