/*
 * Shows details about the paired antenna and lets the user change its PIN, open the Bluetooth
 * firmware update screen, or forget all devices and restart the app. Firmware and serial
 * information are read once from the shared dispatcher in onCreate, while the PIN shown comes from
 * shared preferences. A PIN change is sent as a command through the dispatcher. The antenna's
 * reply arrives through mCallback and is parsed by parseAckResponse, which saves the pending PIN
 * to preferences on success or shows an error. Forgetting devices relaunches LaunchScreenActivity
 * on a cleared stack.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperationCallback;
import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.AntennaCommands;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.Command;
import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.FirmwareVersion;

/**
 * An activity that shows a user device information about their connected KING Falcon. It shows
 * version numbers, the serial number, settings, etc.
 *
 */
public class DeviceInfoActivity extends Activity {

    private static final String TAG = DeviceInfoActivity.class.getSimpleName();

    /**
     * Shared dispatcher instance, used both to read stored antenna information and to queue
     * outgoing commands.
     */
    private BluetoothSerialDispatcher mDispatcher;
    private BluetoothDevice mDevice;
    /**
     * Read once in onCreate; both showDeviceInfo and showOtaScreen call methods on it directly.
     */
    private FirmwareVersion mRemoteFirmwareVersion;
    /**
     * PIN typed in the reset dialog, held until the antenna acknowledges SET_PIN; only a
     * successful acknowledgement writes it to preferences.
     */
    private String mNewUserSpecifiedPin;

    // /////////////////////////////////////////////////////////////////////////
    // Activity lifecycle methods
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        mDispatcher = BluetoothSerialDispatcher.getInstance(this);
        mDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Both fields must be set before showDeviceInfo runs, because it and the later OTA button
        // handler use them without further checks.
        mRemoteFirmwareVersion =
                BluetoothSerialDispatcher.getInstance(this).retrieveAntennaFirmwareInformation();

        showDeviceInfo();
        updatePinText();
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in setupActionBar acts like Back, which by default finishes this
        // screen and returns to the one that opened it; every other item falls through to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Registered as a click handler in the layout for this Activity. Pops up an alert dialog and
     * warns the user if they actually want to forget their device.
     */
    public void displayForgetDeviceWarning(View view) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Are you sure?")
                .setMessage("You'll need to go through the device setup process again the next time you want to use the app. The app will now restart.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the stored devices and then restarts at the launch
                        // screen.
                        forgetDevices();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond the dialog's default dismissal.
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .create();
        alertDialog.show();
        // The button is fetched after show() because the dialog only builds its buttons when it is
        // first shown; before that getButton would return null.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAlertRed));
    }

    /**
     * Resets the PIN on the antenna
     */
    public void resetPin(View view) {
        final EditText newPinField = new EditText(this);
        newPinField.setHint("New PIN");
        newPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only and at most four characters, so a fifth typed or pasted digit is dropped and
        // a full PIN is exactly four digits.
        newPinField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        newPinField.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // This is reached from a click handler, which already runs on the UI thread, so
        // runOnUiThread executes the block at once rather than posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog resetPinDialog = new AlertDialog.Builder(DeviceInfoActivity.this)
                        .setTitle("Reset PIN")
                        .setMessage("Enter a new 4-digit PIN")
                        .setView(newPinField)
                        .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newPin = newPinField.getText().toString();
                                // The acknowledgement handler persists this field, and may run as
                                // soon as the command is queued, so it is set first.
                                mNewUserSpecifiedPin = newPin;
                                Log.d(TAG, "Sending set PIN command");
                                sendCommand(new AntennaCommands.SetPinCommand(newPin));
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create();

                // OK must start disabled, but the button only exists once the dialog is shown, so
                // it is turned off in the show listener.
                resetPinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button okButton = resetPinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setEnabled(false);
                    }
                });
                newPinField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* not used */ }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // OK is enabled only at exactly four characters. For example, typing "12"
                        // leaves it disabled, "1234" enables it, and deleting back to "123"
                        // disables it again.
                        resetPinDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(s.length() == 4);
                    }

                    @Override
                    public void afterTextChanged(Editable s) { /* not used */ }
                });
                resetPinDialog.show();
                // This Handler is bound to the UI thread's looper. The 100 ms delay lets the
                // dialog appear before focus is moved to the field and the soft keyboard is
                // requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        newPinField.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(newPinField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }
        });
    }

    /**
     * Launch screen for downloading and sending the Bluetooth firmware update
     *
     */
    public void showOtaScreen(View view) {
        // Opens the update screen with the same device only when the antenna's Bluetooth firmware
        // needs updating. Otherwise it just tells the user they are current. This screen is not
        // finished, so Back returns here.
        if (mRemoteFirmwareVersion.bleFirmwareUpdateRequired()) {
            Intent intent = new Intent(this, OtaUpdateActivity.class);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            startActivity(intent);
        } else {
            alertForNoBleFirmwareUpdateRequired();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Private methods
    // /////////////////////////////////////////////////////////////////////////

    private void showDeviceInfo() {
        // Set up TextViews for each piece of info
        TextView appVersion = findViewById(R.id.app_version_content);
        TextView bleVersion = findViewById(R.id.ble_firmware_version_content);
        TextView serialNumber = findViewById(R.id.serial_number_content);

        // The app version comes from the build configuration, not from the antenna.
        appVersion.setText(BuildConfig.VERSION_NAME);
        bleVersion.setText(mRemoteFirmwareVersion.getBleVersion());
        serialNumber.setText(mDispatcher.retrieveAntennaSerialNumber());
    }

    private void updatePinText() {
        // parseAckResponse calls this from the Bluetooth callback path, so the view update is
        // forced onto the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView devicePinText = findViewById(R.id.user_pin_content);
                SharedPreferences sharedPreferences =
                        getSharedPreferences(BluetoothSerialDispatcher.SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
                // This key must match the one written in parseAckResponse; when no PIN has been
                // saved, "****" is shown.
                String currentPin = sharedPreferences.getString("com.belmevio.kingselfaimingwifi.SAVED_DEVICE_PIN", "****");
                devicePinText.setText(currentPin);
            }
        });
    }

    private void setupActionBar() {
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("About");
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void alertForNoBleFirmwareUpdateRequired() {
        new AlertDialog.Builder(this).setTitle("Already up to date")
                .setMessage("The Bluetooth firmware on the antenna is already on the latest version.")
                .setPositiveButton("OK", null)
                .show();
    }

    private void forgetDevices() {
        // Stored devices are forgotten before the restart so the launch screen starts without a
        // saved antenna.
        BluetoothSerialDispatcher.getInstance(this).forgetAllDevices();
        restartApp();
    }

    private void restartApp() {
        Intent intent = new Intent(this, LaunchScreenActivity.class);
        // CLEAR_TOP closes any screens above an existing LaunchScreenActivity, and finish()
        // removes this one as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showAlertForResetPinError() {
        // Reached from the Bluetooth callback path, hence the switch to the UI thread before
        // building the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(DeviceInfoActivity.this).setTitle("Error")
                        .setMessage("Failed to set the device PIN, please try again.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////
    // BLE Methods
    // /////////////////////////////////////////////////////////////////////////


    private synchronized void sendCommand(Command command) {
        // Targets the transport service's write characteristic with the command's bytes. Replies
        // come back through mCallback, not as a return value.
        BluetoothSerialOperation sendCommand = new BluetoothSerialOperation(
                mDevice,
                KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.WRITE_CHARACTERISTIC_UUID,
                mCallback,
                command.getData()
        );
        // The dispatcher runs the operation; this method only builds and queues it, and
        // synchronized serialises concurrent callers.
        mDispatcher.add(sendCommand);
    }

    private BluetoothSerialOperationCallback mCallback = new BluetoothSerialOperationCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            byte[] receivedData = characteristic.getValue();
            // Null or empty notifications are ignored entirely.
            if (receivedData != null && receivedData.length > 0) {
                StringBuilder sb = new StringBuilder(receivedData.length);
                for (byte byteChar : receivedData) {
                    // Each byte becomes two uppercase hex digits and a space; negative bytes are
                    // formatted as unsigned, so bytes 0x41 and -1 give "41 FF ".
                    sb.append(String.format("%02X ", byteChar));
                }

                // The log shows the payload both as text in the platform default charset and as
                // hex.
                String receivedHex = new String(receivedData) + "\n" + sb.toString();

                Log.i(TAG, "Received data of size: " + receivedData.length + " content: " + receivedHex);
                // Only notifications whose first byte is the acknowledgement opcode are acted on;
                // all others are just logged.
                if (receivedData[0] == KingBleConstants.CommandOpcode.ACKNOWLEDGEMENT.getRaw()) {
                    parseAckResponse(receivedData);
                }
            }
        }
    };

    private void parseAckResponse(byte[] ackData) {
        // Byte 2 carries the opcode of the command being acknowledged and byte 3 its status, so an
        // acknowledgement is expected to be at least four bytes long.
        byte commandOpcode = ackData[2];
        boolean ackSuccess = ackData[3] == KingBleConstants.AckStatusCode.SUCCESS.getRaw();

        // Only SET_PIN acknowledgements are handled here; acknowledgements for other commands are
        // ignored.
        if (commandOpcode == KingBleConstants.CommandOpcode.SET_PIN.getRaw()) {
            if (ackSuccess) {
                Log.d(TAG, "Saving PIN");
                // Save and display new PIN
                SharedPreferences sharedPreferences =
                        getSharedPreferences(BluetoothSerialDispatcher.SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.belmevio.kingselfaimingwifi.SAVED_DEVICE_PIN", mNewUserSpecifiedPin);
                // apply() updates the in-memory preferences immediately, so the updatePinText call
                // below reads the new PIN even before the disk write finishes.
                editor.apply();
                updatePinText();
            } else {
                showAlertForResetPinError();
            }
        }
    }
}
