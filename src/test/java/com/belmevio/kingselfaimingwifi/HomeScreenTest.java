/*
 * Checks the home screen against a saved pairing: the reconnect and login, the onboarding and
 * update branches, reconnection after a lost link, and the forget and help menu items. Most tests
 * build the pairing with savePairing, start MainActivity and let the looper run the reconnect. The
 * antenna's record of received opcodes shows which requests were sent and how often. The lifecycle
 * tests use an ActivityController so that pause, resume and destroy can be driven by hand.
 */
package com.belmevio.kingselfaimingwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

/** MainActivity, the home screen, as LaunchScreenActivity opens it for a saved antenna. */
public class HomeScreenTest extends AppTestBase {

    @Test
    public void reauthenticatesThenStoresFirmwareVersionAndSerialNumber() {
        Activity main = connectedHome(2);

        assertTrue(antenna.indicationsOn());
        // After reconnecting, the home screen sends exactly these three opcodes, in this order.
        assertEquals(Arrays.asList((byte) 0x30, (byte) 0x32, (byte) 0x34), antenna.opcodesReceived());
        assertEquals("1.2.2", dispatcher.retrieveAntennaFirmwareInformation().getBleVersion());
        assertEquals("SN000000001", dispatcher.retrieveAntennaSerialNumber());
        // With build 2 the title is set and no dialog appears, because the firmware is current.
        assertEquals("KSA00001", title(main));
        assertEquals("No network connected", text(main, R.id.ssid_text_view));
        assertEquals("Scan", text(main, R.id.network_scan_button));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.available_networks_button).getVisibility());
        assertNull(dialog());
    }

    @Test
    public void olderFirmwareOffersTheUpdateInsteadOfTheOnboardingScan() {
        // Build 1 with onboarding not done: the update offer must win over
        // SHOULD_SCAN_IMMEDIATELY.
        antenna = antenna("1234", 1, 2, 1);
        savePairing(antenna, "1234", false);
        start(MainActivity.class, new Intent().putExtra(MainActivity.SHOULD_SCAN_IMMEDIATELY, true));

        assertEquals("Software update available", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent update = nextIntent();
        assertEquals(OtaUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(antenna.device, update.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        // Only the update screen is started; no network scan follows it.
        assertNull(nextIntent());
    }

    @Test
    public void onboardingOpensTheNetworkScanOnceAndMarksItDone() {
        antenna = antenna("1234", 1, 2, 2);
        savePairing(antenna, "1234", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.SHOULD_SCAN_IMMEDIATELY, true)).setup();

        // With onboarding pending and build 2, the home screen opens the scan by itself and clears
        // the onboarding flag.
        Intent scan = nextIntent();
        assertEquals(NetworkScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(antenna.device, scan.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertFalse(dispatcher.onboardingRequired());

        // A pause and resume sends the third opcode again, two in total, but must not open a
        // second scan.
        main.pause().resume();
        idle();
        assertEquals(2, Collections.frequency(antenna.opcodesReceived(), (byte) 0x34));
        assertNull(nextIntent());
    }

    @Test
    public void lostLinkIsReconnectedAndReauthenticated() {
        Activity main = connectedHome(2);

        antenna.dropLink();
        idle();
        // The first opcode arriving a second time shows that the home screen reconnected and ran
        // its login sequence again.
        assertEquals(2, Collections.frequency(antenna.opcodesReceived(), (byte) 0x30));
        assertTrue(antenna.indicationsOn());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_activity_reconnection_container).getVisibility());
    }

    @Test
    public void lostLinkIsReconnectedOnceAfterAPauseAndNotAfterTheScreenCloses() {
        antenna = antenna("1234", 1, 2, 2);
        savePairing(antenna, "1234", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The pause and resume must not add a reconnect: the one drop below yields exactly one
        // more first opcode.
        main.pause().resume();
        idle();

        antenna.dropLink();
        idle();
        assertEquals(2, Collections.frequency(antenna.opcodesReceived(), (byte) 0x30));
        // Once the screen is destroyed, a further drop triggers no reconnect, so the count stays
        // at 2.
        main.pause().stop().destroy();
        antenna.dropLink();
        idle();
        assertEquals(2, Collections.frequency(antenna.opcodesReceived(), (byte) 0x30));
    }

    @Test
    public void backWhileStillReconnectingLeaves() {
        antenna = antenna("1234", 1, 2, 2);
        savePairing(antenna, "1234", true);
        // The antenna has not answered yet.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // Back before any reply must still finish the screen; the idle that follows lets pending
        // work run after the screen has finished.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        idle();
    }

    @Test
    public void failedReconnectOffersRetry() {
        antenna = antenna("1234", 1, 2, 2);
        savePairing(antenna, "1234", true);
        // With the antenna powered off, the reconnect fails at start, so the banner and the Retry
        // dialog appear straight away.
        antenna.powerOff();
        Activity main = start(MainActivity.class);

        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_reconnection_container).getVisibility());
        assertEquals("Failed to Reconnect", dialogTitle());
        // Forget is offered on the negative button as the alternative to Retry.
        assertEquals("Forget", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        antenna.powerOn();
        // Retrying after power returns reconnects fully: the title is set and indications are on.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("KSA00001", title(main));
        assertTrue(antenna.indicationsOn());
    }

    @Test
    public void refusedSavedPinSendsTheUserBackToPairing() throws Exception {
        antenna = antenna("4321", 1, 2, 2);
        // The saved PIN 1234 no longer matches the antenna's 4321.
        savePairing(antenna, "1234", true);
        Activity main = start(MainActivity.class);

        assertEquals("Unable to authenticate", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(dispatcher.getSavedDeviceAddress());
        assertTrue(main.isFinishing());
        // The restart goes through the launch screen, which forwards to setup because no address
        // is saved.
        assertTrue(next() instanceof LaunchScreenActivity);
        assertTrue(next() instanceof WifiExtenderSetupActivity);
    }

    @Test
    public void forgetDeviceClearsThePairingAndRestartsAtSetup() throws Exception {
        Activity main = connectedHome(2);

        shadowOf(main).clickMenuItem(R.id.menu_forget_device);
        assertEquals("Are you sure?", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(dispatcher.getSavedDeviceAddress());
        // Forgetting resets all three pieces of pairing state, not only the address.
        assertFalse(dispatcher.deviceAuthenticated());
        assertTrue(dispatcher.onboardingRequired());
        assertTrue(next() instanceof LaunchScreenActivity);
        assertTrue(next() instanceof WifiExtenderSetupActivity);
    }

    @Test
    public void helpMenuOpensTheHelpScreen() throws Exception {
        Activity main = connectedHome(2);

        shadowOf(main).clickMenuItem(R.id.menu_help);
        Activity help = next();
        assertTrue(help instanceof HelpActivity);
        assertEquals("Help", title(help));
    }
}
