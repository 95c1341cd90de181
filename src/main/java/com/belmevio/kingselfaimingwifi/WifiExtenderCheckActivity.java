/*
 * Checks, after a short delay and off the main thread, that the phone is on the extender's network
 * before antenna setup begins. Each resume shows the progress bar and posts mChecker for one
 * second later. When it fires, it starts a worker thread that probes ExtenderUrl over HTTP, then
 * checks that WiFi is on and reads the current SSID. A failed probe or WiFi being off opens a
 * dialog whose OK repeats the whole check. An SSID still containing DefaultSsidPrefix offers the
 * settings page, and anything else moves on to AntennaSetupActivity.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether the Android device is configured to communicate with the extender (properly connected to WiFiMax extender)
 */
public class WifiExtenderCheckActivity extends Activity {

    /******************** Constants **********************/
    private static final String TAG = WifiExtenderCheckActivity.class.getSimpleName();

    /******************** Members **********************/
    private final Handler mHandler = new Handler();
    /**
     * Delayed task from the latest checkWifiMaxConfiguration call, kept so onPause can remove it
     * from mHandler before it fires.
     */
    private Runnable mChecker;
    /**
     * The dialog currently shown, if any. Each show method dismisses it before replacing it, and
     * onPause dismisses and nulls it so no dialog outlives the visible activity.
     */
    private AlertDialog mDialog;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_extender_check);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("WiFiMax Setup");
        mProgressBar = findViewById(R.id.wifi_check_progress_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including on returning from WifiExtenderSettingsActivity, so the
        // check repeats after the user has renamed the network.
        checkWifiMaxConfiguration();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // This cancels only a check still waiting on its one-second delay; a worker thread already
        // started keeps running and may still open a dialog or continue setup.
        mHandler.removeCallbacks(mChecker);
    }

    private void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        // Posted to the UI thread because the worker thread in checkWifiMaxConfiguration calls
        // this, and views may only be changed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the bar's layout space, so surrounding views don't shift.
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Checks whether or not a specific URL returns as available
     */
    private boolean urlAvailable(String urlString) {
        // This is a blocking network call, so it is only called from the worker thread. Any
        // exception while opening, connecting or reading the status counts as unavailable, and so
        // does any status other than 200, 301 or 302.
        Log.w(TAG, "Checking if URL " + urlString + " is available");
        // This setting is static for every HttpURLConnection in the process. With it off, a 301 or
        // 302 comes back here instead of being followed, so its Location header can be inspected.
        HttpURLConnection.setFollowRedirects(false);
        // Attempt connection to URL
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.connect();
        } catch (Exception e) {
            Log.w(TAG, "Had an exception while trying to connect: " + e);
            return false;
        }

        // Get the response code
        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            Log.w(TAG, "Had an exception while trying to get response code: " + e);
            return false;
        }

        // Return true/false based on result
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Log.w(TAG, "URL available");
            return true;
        } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            String redirectUrl = conn.getHeaderField("Location");
            Log.w(TAG, "Redirected to " + redirectUrl);
            // A redirect passes only if its target contains the whole original URL as a substring.
            // For example, the original URL with a query string appended passes, while a target on
            // a different host fails.
            if (redirectUrl.contains(urlString)) {
                Log.w(TAG, "Looks more or less the same");
                return true;
            } else {
                System.out.println("redirect: " + redirectUrl);
                System.out.println("url: " + urlString);
                Log.w(TAG, "Don't like the redirected URL");
                return false;
            }
        } else {
            Log.w(TAG, "Couldn't connect to WiFiMax's URL");
            return false;
        }
    }

    private void checkWifiMaxConfiguration() {
        showProgressBar();
        // Each call builds a fresh Runnable and replaces mChecker, so onPause always cancels the
        // newest pending check.
        mChecker = new Runnable() {
            @Override
            public void run() {
                // Check for proper network in background thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Check for expected URL
                        Log.w(TAG, "Checking for URL availability...");
                        // The HTTP probe comes first: an answer at ExtenderUrl is taken as proof
                        // that the phone is on the extender's network, before WiFi state or the
                        // network name are looked at.
                        if (!urlAvailable(WifiExtenderSettingsActivity.ExtenderUrl)) {
                            hideProgressBar();
                            showWifiMaxNotConnected();
                            return;
                        }

                        // Check for default WiFi name
                        Log.w(TAG, "Checking for network SSID name...");
                        WifiManager wifiManager = (WifiManager) getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);

                        // WiFi being off is handled like an unreachable extender, with the same
                        // dialog and the same retry.
                        if (!wifiManager.isWifiEnabled()) {
                            hideProgressBar();
                            showWifiMaxNotConnected();
                            return;
                        }
                        // getSSID usually returns the name wrapped in double quotes, for example
                        // "KING_1234" with the quotes included; the contains test below still
                        // finds the prefix anywhere in it.
                        System.out.println("wifi.getConnectionInfo().getSSID(): " + wifiManager.getConnectionInfo().getSSID());

                        // Default name still in use needs configuring, otherwise move to antenna connection
                        if (wifiManager.getConnectionInfo().getSSID().contains(WifiExtenderSettingsActivity.DefaultSsidPrefix)) {
                            System.out.println("test11");
                            hideProgressBar();
                            showNeedsConfiguration();
                        } else {
                            // The progress bar is left visible because continueSetup finishes this
                            // screen right away.
                            continueSetup();
                        }
                    }
                }).start();
            }
        };
        // The one-second wait runs on mHandler, which was created with the activity on the main
        // thread; the network work then happens on the new thread.
        mHandler.postDelayed(mChecker, 1000);
    }

    private void showWifiMaxNotConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing the previous dialog first keeps at most one of this activity's
                // dialogs on screen when a check repeats.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                mDialog = new AlertDialog.Builder(WifiExtenderCheckActivity.this)
                        .setTitle("WiFiMax Setup")
                        .setMessage("Please connect this device to your WiFiMax network.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // OK starts another full check, with its delay and progress bar,
                                // instead of ending the flow.
                                checkWifiMaxConfiguration();
                            }
                        })
                        .create();
                // Touching outside will not dismiss it, so the user leaves through OK or the back
                // key, since setCancelable is left unchanged.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        });
    }

    private void showNeedsConfiguration() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                mDialog = new AlertDialog.Builder(WifiExtenderCheckActivity.this)
                        .setTitle("WiFiMax Setup")
                        .setMessage("Please configure your WiFiMax's network name.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // This activity stays underneath, so returning from the settings
                                // page resumes it and reruns the check.
                                setupWifiMaxSsid();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancel skips renaming and proceeds as if the name were already
                                // configured.
                                continueSetup();
                            }
                        })
                        .create();
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        });
    }

    private void setupWifiMaxSsid() {
        Log.w(TAG, "Setting up WiFiMax's SSID");
        // Show web browser with extender's configuration page
        startActivity(new Intent(this, WifiExtenderSettingsActivity.class));
    }

    private void continueSetup() {
        Log.w(TAG, "Done with WiFiMax checking, moving on to next step");
        // Finishing removes this screen, so pressing back from the antenna step does not return
        // here.
        startActivity(new Intent(this, AntennaSetupActivity.class));
        finish();
    }
}
