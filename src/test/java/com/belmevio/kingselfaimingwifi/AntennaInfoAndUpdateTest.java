/*
 * Drives the About screen and the firmware update through the app's own UI on Robolectric, using
 * the antenna object set up by AppTestBase. Most tests start from connectedHome, which pairs an
 * antenna with PIN 1234 on BLE firmware 1.2.x, and reach About through the home menu via about().
 * The update tests rely on build 2 matching the bundled 1.2.2 image and build 1 being older. They
 * move the looper clock with idleFor so that the reconnects, the transfer and the radio toggle
 * happen in order.
 */
package com.belmevio.kingselfaimingwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.FirmwareVersion;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;


/** The About screen (DeviceInfoActivity) and the firmware update (OtaUpdateActivity). */
public class AntennaInfoAndUpdateTest extends AppTestBase {

    /**
     * Uses build 2, so the home screen shows no update dialog; next() then starts the
     * DeviceInfoActivity that the menu click launched.
     */
    private DeviceInfoActivity about() throws Exception {
        shadowOf(connectedHome(2)).clickMenuItem(R.id.menu_about);
        return (DeviceInfoActivity) next();
    }

    /**
     * The reset dialog's PIN entry is its custom view: the first child of the dialog's
     * android.R.id.custom frame.
     */
    private static EditText newPinField() {
        return (EditText) ((FrameLayout) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    /**
     * Reads the bundled 1.2.2 image in full, so the transfer test can compare it byte for byte
     * with what the antenna received.
     */
    private byte[] firmwareFile() throws Exception {
        try (InputStream in = app.getResources().openRawResource(R.raw.app_ver_1_2_2)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void aboutShowsVersionsSerialNumberAndPin() throws Exception {
        DeviceInfoActivity info = about();
        assertEquals("About", title(info));
        // 1.2.2 follows from connectedHome(2), SN000000001 from antenna(), and 1234 from the PIN
        // that savePairing stored.
        assertEquals("2.1.0", text(info, R.id.app_version_content));
        assertEquals("1.2.2", text(info, R.id.ble_firmware_version_content));
        assertEquals("SN000000001", text(info, R.id.serial_number_content));
        assertEquals("1234", text(info, R.id.user_pin_content));
    }

    @Test
    public void resetPinTakesFourDigitsAndTheAntennaThenAcceptsTheNewPin() throws Exception {
        DeviceInfoActivity info = about();
        click(info, "Reset PIN");
        // Advances the looper a second before checking that OK starts disabled.
        idleFor(1);
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Three digits still leave OK disabled; only the fourth enables it.
        newPinField().setText("567");
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        newPinField().setText("5678");
        press(AlertDialog.BUTTON_POSITIVE);

        // The new PIN must reach the antenna, the About screen and the saved preferences alike.
        assertEquals("5678", antenna.pin());
        assertEquals("5678", text(info, R.id.user_pin_content));
        assertEquals("5678", prefs().getString(PIN_KEY, null));
        antenna.dropLink(); // the home screen reconnects and logs in with the saved PIN
        idle();
        // No dialog after the reconnect means the antenna accepted the newly saved 5678 when the
        // home screen logged in again.
        assertNull(dialog());
    }

    @Test
    public void resetPinThatTheAntennaRefusesShowsAnError() throws Exception {
        DeviceInfoActivity info = about();
        click(info, "Reset PIN");
        newPinField().setText("12.4"); // pasted
        // Four characters enable OK despite the dot; the test expects an Error dialog and the old
        // PIN 1234 on both the antenna and the screen.
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Error", dialogTitle());
        assertEquals("1234", antenna.pin());
        assertEquals("1234", text(info, R.id.user_pin_content));
    }

    @Test
    public void checkForUpdateOpensTheUpdateOnlyForOlderFirmware() throws Exception {
        DeviceInfoActivity info = about();
        click(info, "Check for update");
        assertEquals("Already up to date", dialogTitle());
        // When the firmware is up to date, no activity is started at all.
        assertNull(nextIntent());

        // Stores a firmware version below the bundled image's; the screen is started again so that
        // it reads the new value.
        dispatcher.saveAntennaFirmwareInformation(new FirmwareVersion(1, 1, 9, 1, 0, 0));
        info = start(DeviceInfoActivity.class, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, antenna.device));
        click(info, "Check for update");
        assertEquals(OtaUpdateActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void forgetDeviceOnTheAboutScreenRestartsTheApp() throws Exception {
        DeviceInfoActivity info = about();
        click(info, "Forget device");
        // Confirming clears the saved address and restarts through the launch screen, and the
        // About screen finishes.
        press(DialogInterface.BUTTON_POSITIVE);

        assertNull(dispatcher.getSavedDeviceAddress());
        assertTrue(next() instanceof LaunchScreenActivity);
        assertTrue(info.isFinishing());
    }

    @Test
    public void updateSendsTheWholeImageInDfuModeThenRestoresThePairing() throws Exception {
        // Build 1 is older than the bundled 1.2.2, so the home screen offers the update as soon as
        // it connects.
        connectedHome(1);
        assertEquals("Software update available", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        OtaUpdateActivity update = (OtaUpdateActivity) next();
        assertEquals("OTA00001", antenna.name()); // rebooted into DFU mode, link dropped
        // While the antenna is in DFU mode the saved address is cleared.
        assertNull(dispatcher.getSavedDeviceAddress());

        idleFor(5); // reconnect in DFU mode and transfer
        assertArrayEquals(firmwareFile(), antenna.receivedImage());
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.ota_progress_bar)).getProgress());
        // After the transfer the pairing is restored as it was: same address, authenticated, and
        // onboarding done.
        assertEquals(antenna.device.getAddress(), dispatcher.getSavedDeviceAddress());
        assertTrue(dispatcher.deviceAuthenticated());
        assertFalse(dispatcher.onboardingRequired());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled()); // radio toggled off...

        // Fifteen more looper seconds cover the wait before the radio comes back on and the launch
        // screen is started.
        idleFor(15);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled()); // ...and on again
        Intent launch = nextIntent();
        assertEquals(LaunchScreenActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(update.isFinishing());
    }

    @Test
    public void backDuringTheUpdateWarnsAndQuitRestartsTheApp() {
        // Opens the update screen directly with ALREADY_IN_OTA against an antenna already in DFU
        // mode, without going through the home screen's update offer.
        antenna = antenna("1234", 1, 2, 0);
        antenna.setDfuMode(true);
        OtaUpdateActivity update = start(OtaUpdateActivity.class, new Intent()
                .putExtra(BluetoothDevice.EXTRA_DEVICE, antenna.device).putExtra(OtaUpdateActivity.ALREADY_IN_OTA, true));
        update.onBackPressed();
        assertEquals("Warning", dialogTitle());
        // The negative button restarts the app through LaunchScreenActivity with SHOULD_RESTART
        // set, and the update screen finishes.
        press(DialogInterface.BUTTON_NEGATIVE);

        Intent launch = nextIntent();
        assertEquals(LaunchScreenActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra(OtaUpdateActivity.SHOULD_RESTART, false));
        assertTrue(update.isFinishing());
    }
}
