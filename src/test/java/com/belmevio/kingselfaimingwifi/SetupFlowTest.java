/*
 * Checks the navigation between the setup screens. It covers where LaunchScreenActivity goes with
 * and without a saved pairing, where each intro's Continue leads, and what the paired screen hands
 * to MainActivity. Each test starts one screen, acts on it, and inspects the next activity or
 * intent it starts; a screen that moves on is expected to finish.
 */
package com.belmevio.kingselfaimingwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;

import standin.AntennaStandIn;

/** The screens that lead from the start to the antenna's pairing and back to the home screen. */
public class SetupFlowTest extends AppTestBase {

    @Test
    public void startWithNothingSavedOpensTheWifiMaxSetup() throws Exception {
        Activity launch = start(LaunchScreenActivity.class);

        Activity setup = next();
        assertTrue(launch.isFinishing());
        assertTrue(setup instanceof WifiExtenderSetupActivity);
        assertEquals("WiFiMax Setup", title(setup));
    }

    @Test
    public void startWithASavedAntennaReconnectsToItOnTheHomeScreen() throws Exception {
        AntennaStandIn antenna = antenna("1234", 1, 2, 2);
        // With a pairing saved, the launch screen goes to MainActivity, which reconnects: the
        // reconnection container stays hidden and the title shows the antenna's listed name.
        savePairing(antenna, "1234", true);
        start(LaunchScreenActivity.class);

        Activity main = next();
        assertTrue(main instanceof MainActivity);
        assertEquals(android.view.View.INVISIBLE, main.findViewById(R.id.main_activity_reconnection_container).getVisibility());
        assertEquals("KSA00001", title(main)); // reconnected
    }

    @Test
    public void wifiMaxSetupIntroOpensTheCheck() throws Exception {
        Activity intro = start(WifiExtenderSetupActivity.class);
        click(intro, "Continue");

        assertTrue(next() instanceof WifiExtenderCheckActivity);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void antennaSetupIntroOpensTheAntennaSearch() throws Exception {
        Activity intro = start(AntennaSetupActivity.class);
        click(intro, "Continue");

        assertTrue(next() instanceof DeviceSetupActivity);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void pairedAntennaStartsTheOnboardingOnAClearedHomeScreen() {
        AntennaStandIn antenna = antenna("1234", 1, 2, 2);
        Activity paired = start(AntennaConnectedActivity.class,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, antenna.device));
        assertEquals("Antenna Paired", title(paired));
        click(paired, "Continue");

        Intent main = nextIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(antenna.device, main.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertTrue(main.getBooleanExtra(MainActivity.SHOULD_SCAN_IMMEDIATELY, false));
        // The flags are compared whole, so the intent carries exactly NEW_TASK and CLEAR_TOP and
        // no other flag. It also carries the device and SHOULD_SCAN_IMMEDIATELY set to true.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertTrue(paired.isFinishing());
    }
}
