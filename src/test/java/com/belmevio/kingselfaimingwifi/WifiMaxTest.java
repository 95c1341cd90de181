package com.belmevio.kingselfaimingwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.ExtenderStandIn;

/** The WiFiMax check and settings screens against the extender stand-in. */
public class WifiMaxTest extends AppTestBase {

    private ExtenderStandIn extender;

    @Before
    public void switchOnTheExtender() throws Exception {
        extender = new ExtenderStandIn();
        // The SSID keeps its quotes, the form in which WifiInfo reports a named network; tests
        // that need a different network name join again with it.
        joinNetwork("\"MyHome\"");
    }

    @After
    public void switchOffTheExtender() {
        extender.stop();
    }

    /**
     * Sets the shadow's connection info to a fresh WifiInfo with this SSID, so the app reads it as
     * the current network.
     */
    private void joinNetwork(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * One idle runs the posted work, then polling goes on until a dialog is up or an activity has
     * been started, because the check's result can arrive after that first idle.
     */
    private static void awaitCheck() throws InterruptedException {
        idleFor(1);
        waitUntil(() -> dialog() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void unreachablePageAsksToConnectAndOkChecksAgain() throws Exception {
        extender.stop();
        Activity check = start(WifiExtenderCheckActivity.class);
        awaitCheck();
        assertEquals("Please connect this device to your WiFiMax network.", dialogMessage());

        extender = new ExtenderStandIn();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitCheck();
        assertTrue(next() instanceof AntennaSetupActivity);
        assertTrue(check.isFinishing());
    }

    @Test
    public void wifiOffAsksToConnect() throws Exception {
        // With Wi-Fi off, the same connect prompt appears and no screen is started.
        wifi().setWifiEnabled(false);
        start(WifiExtenderCheckActivity.class);
        awaitCheck();
        assertEquals("Please connect this device to your WiFiMax network.", dialogMessage());
        assertNull(nextIntent());
    }

    @Test
    public void defaultNetworkNameAsksToConfigureItOrContinue() throws Exception {
        // A network name of this form makes the check ask for the name to be configured.
        joinNetwork("\"KING_12AB\"");
        ActivityController<WifiExtenderCheckActivity> check =
                Robolectric.buildActivity(WifiExtenderCheckActivity.class).setup();
        awaitCheck();
        assertEquals("Please configure your WiFiMax's network name.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WifiExtenderSettingsActivity.class.getName(), nextIntent().getComponent().getClassName());

        // Back from the settings screen: checked again, and Cancel goes on with the default name.
        check.pause().resume();
        awaitCheck();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(next() instanceof AntennaSetupActivity);
    }

    @Test
    public void settingsLoadTheExtenderPageAndTheMenuActsOnIt() throws Exception {
        Activity settings = start(WifiExtenderSettingsActivity.class);
        ShadowWebView webView = shadowOf((WebView) settings.findViewById(R.id.webView));
        assertEquals(WifiExtenderSettingsActivity.ExtenderUrl, webView.getLastLoadedUrl());

        shadowOf(settings).clickMenuItem(R.id.menu_reload);
        assertEquals(1, webView.getReloadInvocations());

        // Builds a second page URL by swapping "main" for "wireless" in ExtenderUrl. The shadow's
        // history then holds both pages, so back and forward can move between them.
        String otherPage = WifiExtenderSettingsActivity.ExtenderUrl.replace("main", "wireless");
        // The history the WebView keeps as the user follows a link on the page.
        webView.pushEntryToHistory(WifiExtenderSettingsActivity.ExtenderUrl);
        webView.pushEntryToHistory(otherPage);
        shadowOf(settings).clickMenuItem(R.id.menu_back);
        assertEquals(WifiExtenderSettingsActivity.ExtenderUrl, ((WebView) settings.findViewById(R.id.webView)).getUrl());
        shadowOf(settings).clickMenuItem(R.id.menu_forward);
        assertEquals(otherPage, ((WebView) settings.findViewById(R.id.webView)).getUrl());

        // Done blanks the WebView by loading about:blank and finishes the screen.
        shadowOf(settings).clickMenuItem(R.id.menu_done);
        assertEquals("about:blank", webView.getLastLoadedUrl());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aMissingImageLeavesThePageUp() throws Exception {
        extender.lose("/logo.svg");
        Activity settings = start(WifiExtenderSettingsActivity.class);
        Thread.sleep(300);
        idle();
        assertNull(dialog());
        // No dialog and no loadData call: a failed subresource does not replace the page with
        // error content.
        assertNull(shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadData());
    }

    @Test
    public void pageErrorOffersTryAgain() throws Exception {
        extender.stop();
        start(WifiExtenderSettingsActivity.class);
        waitUntil(() -> dialog() != null);
        assertEquals(app.getString(R.string.page_load_error_message), dialogMessage());

        extender = new ExtenderStandIn();
        press(DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(200);
        idle();
        assertNull(dialog());
    }

    @Test
    public void pageErrorWithWifiOffSaysSoAndCancelLeaves() throws Exception {
        extender.stop();
        wifi().setWifiEnabled(false);
        Activity settings = start(WifiExtenderSettingsActivity.class);
        waitUntil(() -> dialog() != null);
        // With Wi-Fi also off, the error message says so, and Cancel leaves the settings screen.
        assertEquals(app.getString(R.string.wifi_off_message), dialogMessage());

        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings.isFinishing());
    }
}
