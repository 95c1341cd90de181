package com.belmevio.kingselfaimingwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import standin.AntennaStandIn;

/** Finding and connecting an antenna (DeviceSetupActivity), then entering its PIN (EnterPinActivity). */
public class PairingTest extends AppTestBase {

    private DeviceSetupActivity scanFor(AntennaStandIn... antennas) {
        DeviceSetupActivity setup = start(DeviceSetupActivity.class);
        for (AntennaStandIn antenna : antennas) antenna.advertise(-60);
        return setup;
    }

    /**
     * The scan results live in a ListFragment found by its container id, so rows are read from
     * that fragment's ListView.
     */
    private static ListView rows(DeviceSetupActivity setup) {
        return ((ListFragment) setup.getSupportFragmentManager().findFragmentById(R.id.device_scan_result_fragment)).getListView();
    }

    /**
     * Finds the row whose adapter item equals the name and clicks it with its own view and
     * position. It then idles the main looper so the click's work runs before returning. If no row
     * matches, the test fails and names the missing row.
     */
    private static void tap(DeviceSetupActivity setup, String name) {
        ListView rows = rows(setup);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (name.equals(rows.getAdapter().getItem(i))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private EnterPinActivity pinEntryFor(AntennaStandIn antenna) throws Exception {
        DeviceSetupActivity setup = scanFor(antenna);
        // Waits long enough for the scan to finish and fill the list before the tap; the
        // scan-lifecycle test below shows the scan's callback is gone after this same wait.
        idleFor(10);
        tap(setup, antenna.name());
        return (EnterPinActivity) next();
    }

    /**
     * Only sets the field's text; the pair button's enabled state follows that text, as the
     * right-PIN test checks with three and then four digits.
     */
    private static void enterPin(Activity pinEntry, String pin) {
        ((EditText) pinEntry.findViewById(R.id.pin_field)).setText(pin);
    }

    @Test
    public void scanListsAntennasOnlyAndANewOneGoesToPinEntry() throws Exception {
        AntennaStandIn first = antenna("1234", 1, 2, 2);
        AntennaStandIn second = new AntennaStandIn("00:11:22:33:44:66", "00002", "1234", "SN000000002", 1, 2, 2, 1, 0, 0);
        AntennaStandIn foreign = new AntennaStandIn("00:11:22:33:44:77", "-SPEAKER", "0000", "SN000000003", 1, 0, 0, 1, 0, 0);
        // "first" advertises twice and "foreign" has a name the scan does not list, so the header
        // counts only first and second, giving 2.
        DeviceSetupActivity setup = scanFor(first, second, foreign, first);
        assertEquals("2 Devices Found...", text(setup, R.id.devices_found_text_view));

        idleFor(10);
        assertEquals(2, rows(setup).getAdapter().getCount());
        tap(setup, "KSA00002");
        // Connecting to an antenna with no saved pairing turns on its indications and hands the
        // device to EnterPinActivity, and the scan screen finishes.
        assertTrue(second.indicationsOn());
        Activity pinEntry = next();
        assertTrue(pinEntry instanceof EnterPinActivity);
        assertEquals(second.device, pinEntry.getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void noAntennaFoundOffersARescan() {
        DeviceSetupActivity setup = scanFor();
        idleFor(10);
        assertEquals("No Device Found.", text(setup, R.id.devices_found_text_view));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.rescan_button).getVisibility());

        // Rescan starts a new scan: the header goes back to the scanning text and the button is
        // hidden again.
        click(setup, "Rescan");
        assertEquals("Scanning for your KING Falcon\u2122 Antenna...", text(setup, R.id.devices_found_text_view));
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.rescan_button).getVisibility());
    }

    @Test
    public void leavingTheScreenStopsItsScanAndComingBackRunsOneNewScan() {
        ActivityController<DeviceSetupActivity> setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Pausing removes the scan's callback, and resuming registers exactly one. The scan then
        // ends on its own within idleFor(10).
        setup.pause();
        assertTrue(scanner.getScanCallbacks().isEmpty());

        setup.resume();
        assertEquals(1, scanner.getScanCallbacks().size());
        idleFor(10);
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void declinedBluetoothIsAskedForAgainOnlyByRescan() {
        // With the adapter off, creating the screen asks the user to enable Bluetooth through an
        // intent started for a result.
        BluetoothAdapter.getDefaultAdapter().disable();
        ActivityController<DeviceSetupActivity> setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup();
        Intent ask = shadowOf(setup.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        setup.pause();
        // The refusal arrives between pause and resume. The resume then asks nothing more and
        // leaves the progress bar hidden, and only Rescan asks again.
        shadowOf(setup.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        setup.resume();
        assertNull(shadowOf(setup.get()).getNextStartedActivityForResult());
        assertEquals(View.INVISIBLE, setup.get().findViewById(R.id.device_scan_progress_bar).getVisibility());

        click(setup.get(), "Rescan");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(setup.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void savedAntennaGoesToTheHomeScreen() {
        AntennaStandIn antenna = antenna("1234", 1, 2, 2);
        // A pairing saved with PIN "1234" lets the tap skip the PIN screen and open MainActivity
        // with the device.
        savePairing(antenna, "1234", true);
        DeviceSetupActivity setup = scanFor(antenna);
        idleFor(10);
        tap(setup, "KSA00001");

        Intent main = nextIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(antenna.device, main.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void antennaInDfuModeOffersTheUpdate() {
        AntennaStandIn antenna = antenna("1234", 1, 2, 0);
        antenna.setDfuMode(true);
        DeviceSetupActivity setup = scanFor(antenna);
        idleFor(10);
        tap(setup, "OTA00001");

        assertEquals("Antenna Update Required", dialogTitle());
        // Accepting the dialog opens OtaUpdateActivity with ALREADY_IN_OTA set to true.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent update = nextIntent();
        assertEquals(OtaUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra(OtaUpdateActivity.ALREADY_IN_OTA, false));
    }

    @Test
    public void failedConnectSaysSo() {
        AntennaStandIn antenna = antenna("1234", 1, 2, 2);
        DeviceSetupActivity setup = scanFor(antenna);
        idleFor(10);
        // The antenna is powered off after the scan has listed it, so its row exists but
        // connecting fails. The screen then shows an error dialog and starts nothing.
        antenna.powerOff();
        tap(setup, "KSA00001");

        assertEquals("Failed to connect to device", dialogTitle());
        assertNull(nextIntent());
    }

    @Test
    public void rightPinStoresThePairingAndOpensThePairedScreen() throws Exception {
        AntennaStandIn antenna = antenna("1234", 1, 2, 2);
        EnterPinActivity pinEntry = pinEntryFor(antenna);
        View pair = pinEntry.findViewById(R.id.pair_button);
        // Three digits keep the pair button disabled; four enable it.
        enterPin(pinEntry, "123");
        assertFalse(pair.isEnabled());
        enterPin(pinEntry, "1234");
        assertTrue(pair.isEnabled());
        pair.performClick();
        idle();

        // A right PIN is stored under PIN_KEY, and the dispatcher saves the antenna's address and
        // marks it authenticated. AntennaConnectedActivity then opens with the device.
        assertEquals("1234", prefs().getString(PIN_KEY, null));
        assertEquals(antenna.device.getAddress(), dispatcher.getSavedDeviceAddress());
        assertTrue(dispatcher.deviceAuthenticated());
        Activity paired = next();
        assertTrue(paired instanceof AntennaConnectedActivity);
        assertEquals(antenna.device, paired.getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void wrongPinIsRefusedAndCanBeTriedAgain() throws Exception {
        AntennaStandIn antenna = antenna("1234", 1, 2, 2);
        EnterPinActivity pinEntry = pinEntryFor(antenna);
        enterPin(pinEntry, "0000");
        pinEntry.findViewById(R.id.pair_button).performClick();
        idle();

        assertEquals("Incorrect PIN", dialogTitle());
        assertNull(prefs().getString(PIN_KEY, null));
        assertNull(dispatcher.getSavedDeviceAddress());
        assertFalse(dispatcher.deviceAuthenticated());
        assertNull(nextIntent());

        // Dismissing the dialog leaves the same PIN screen usable, and a second try with the right
        // PIN authenticates.
        press(DialogInterface.BUTTON_POSITIVE);
        enterPin(pinEntry, "1234");
        pinEntry.findViewById(R.id.pair_button).performClick();
        idle();
        assertTrue(dispatcher.deviceAuthenticated());
    }
}
