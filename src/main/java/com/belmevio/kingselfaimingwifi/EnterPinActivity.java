/*
 * Collects a 4-character PIN, writes it to the antenna's write characteristic through the shared
 * dispatcher, and waits for the antenna's reply on mCallback. onCreate must run first: it takes
 * the device from the launching intent and sets up the watcher that enables Pair. submitPin keeps
 * the PIN in mEnteredPin before queuing the write. The callback can then, on the UI thread via
 * runOnUiThread, either save that same PIN and move on, or clear the field and show an alert.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperationCallback;
import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.AntennaCommands;

/**
 * Pairs a newly connected antenna: the user types its 4-digit PIN, which is sent as an
 * EnterPinCommand. Only a successful acknowledgement stores the PIN, the antenna and its
 * authentication status.
 */
public class EnterPinActivity extends Activity {

    private static final String TAG = EnterPinActivity.class.getSimpleName();

    /**
     * Obtained in onCreate through getInstance; it queues the write and, on success, stores the
     * device and the authentication flag.
     */
    private BluetoothSerialDispatcher mDispatcher;
    /**
     * The antenna being paired, read from the BluetoothDevice.EXTRA_DEVICE extra and passed on in
     * the same extra to the next screen.
     */
    private BluetoothDevice mDevice;
    private EditText mPinField;
    /**
     * Disabled on each submit so a second PIN cannot be queued while one is pending; typing
     * re-enables it once the field holds 4 characters.
     */
    private Button mPairButton;
    /**
     * The PIN most recently sent. It is saved only when the antenna acknowledges ENTER_PIN with
     * success.
     */
    private String mEnteredPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_pin);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("Enter PIN");

        mDispatcher = BluetoothSerialDispatcher.getInstance(this);
        mDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        mPinField = findViewById(R.id.pin_field);
        mPairButton = findViewById(R.id.pair_button);
        // Same rule as the reset dialog in DeviceInfoActivity: Pair is enabled only at exactly 4
        // digits.
        mPinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* not used */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked here, not which characters were typed; for example, 3
                // characters leave Pair disabled and the fourth enables it.
                mPairButton.setEnabled(s.length() == 4);
            }

            @Override
            public void afterTextChanged(Editable s) { /* not used */ }
        });
    }

    /**
     * Click handler for the Pair button in the layout.
     */
    public void submitPin(View view) {
        // Kept for the callback, because the field is cleared on a refusal and the callback reads
        // only the opcode and status bytes, never the PIN.
        mEnteredPin = mPinField.getText().toString();
        mPairButton.setEnabled(false);
        Log.d(TAG, "Sending EnterPinCommand");
        // The write is queued rather than sent directly; the antenna's answer arrives later
        // through mCallback.onCharacteristicChanged.
        mDispatcher.add(new BluetoothSerialOperation(mDevice, KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.WRITE_CHARACTERISTIC_UUID, mCallback,
                new AntennaCommands.EnterPinCommand(mEnteredPin).getData()));
    }

    /**
     * Filters incoming characteristic changes down to the acknowledgement of ENTER_PIN and turns
     * its status into success or failure.
     */
    private BluetoothSerialOperationCallback mCallback = new BluetoothSerialOperationCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // An acknowledgement carries the acknowledged opcode at byte 2 and the status at byte 3.
            if (data == null || data.length < 4
                    || data[0] != KingBleConstants.CommandOpcode.ACKNOWLEDGEMENT.getRaw()
                    || data[2] != KingBleConstants.CommandOpcode.ENTER_PIN.getRaw()) {
                // Any other frame is ignored, including acknowledgements for other opcodes and
                // frames shorter than 4 bytes; Pair then stays disabled until the user edits the
                // field.
                return;
            }
            // Every status other than SUCCESS counts as a wrong PIN, so any byte 3 that differs
            // from SUCCESS's raw value leads to the alert.
            final boolean success = data[3] == KingBleConstants.AckStatusCode.SUCCESS.getRaw();
            // Both outcomes touch views or start activities, so they are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        savePairingAndContinue();
                    } else {
                        showAlertForWrongPin();
                    }
                }
            });
        }
    };

    /**
     * Stores the PIN, the device and the authenticated flag before navigating, so the next screen
     * already finds the pairing saved.
     */
    private void savePairingAndContinue() {
        Log.d(TAG, "PIN accepted, saving the antenna");
        // Read back by MainActivity to re-authenticate and shown by DeviceInfoActivity.
        getSharedPreferences(BluetoothSerialDispatcher.SHARED_PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putString("com.belmevio.kingselfaimingwifi.SAVED_DEVICE_PIN", mEnteredPin)
                .commit();
        mDispatcher.saveDevice(mDevice);
        mDispatcher.setDeviceAuthenticationStatus(true);

        Intent intent;
        // While onboarding is still required the flow continues to AntennaConnectedActivity;
        // otherwise MainActivity is opened with CLEAR_TOP, so screens above an existing home
        // screen are removed.
        if (mDispatcher.onboardingRequired()) {
            intent = new Intent(this, AntennaConnectedActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        startActivity(intent);
        // Finishing removes the PIN screen, so Back from the next screen does not return to it.
        finish();
    }

    private void showAlertForWrongPin() {
        // Clearing the field fires onTextChanged with length 0, which keeps Pair disabled until 4
        // new characters are typed.
        mPinField.setText("");
        new AlertDialog.Builder(this)
                .setTitle("Incorrect PIN")
                .setMessage("The antenna did not accept this PIN, please try again.")
                .setPositiveButton("OK", null)
                .show();
    }
}
