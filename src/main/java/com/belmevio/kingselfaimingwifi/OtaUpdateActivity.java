package com.belmevio.kingselfaimingwifi;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperationCallback;
import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.AntennaCommands;
import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.FirmwareVersion;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class OtaUpdateActivity extends AppCompatActivity {

    private static final String TAG = OtaUpdateActivity.class.getSimpleName();

    // Used to check for an active OTA update upon the app opening.
    static final String ALREADY_IN_OTA = "com.belmevio.kingselfaimingwifi.OtaUpdateActivity.ALREADY_IN_OTA";

    // Used to pass along the signal that the app should restart entirely.
    static final String SHOULD_RESTART = "com.belmevio.kingselfaimingwifi.OtaUpdateActivity.SHOULD_RESTART";

    // The ID of the binary file to be written during an update.
    // Extra resources are placed in the res/raw directory.
    // We strive for a file name of: 'app_ver_x_x_x' where the x's represent major.minor.bugfix (i.e. v1.2.3).
    // This should be the same version noted below in APP_FIRMWARE_VERSION.
    private static final int FIRMWARE_UPDATE_FILE = R.raw.app_ver_1_2_2;

    // Size of each firmware data packet written to the device
    private static final int FIRMWARE_CHUNK_SIZE = 55;

    //The op codes for handling an OTA update
    private static final byte[] OTA_BEGIN_TRANSFER_PAYLOAD = new byte[] {
            (byte) 0x00,
    };
    private static final byte[] OTA_TRANSFER_COMPLETE_PAYLOAD = new byte[] {
            (byte) 0x03,
    };

    // The version used to indicate that we have installed a new firmware update.
    // Update this value when applying a new binary in the res/raw directory.
    public static final FirmwareVersion APP_FIRMWARE_VERSION = new FirmwareVersion(1, 2, 2, 0, 0, 0);

    private BluetoothDevice mDevice;
    private BluetoothSerialDispatcher mDispatcher;
    private TextView mProgressDescription;
    private ProgressBar mProgressBar;

    private byte[] mOtaData;
    private int mWrittenBytes = 0;
    private boolean mIsInDfu = false;
    private boolean mIsPerformingOta = false;
    private boolean mDeviceWasAuthenticated = false;
    private boolean mOnboardingRequired = false;

    // Define our central-scoped callbacks
    private BluetoothSerialOperationCallback mCallback = new BluetoothSerialOperationCallback() {

        @Override
        public void onConnect(BluetoothDevice device) {
            Log.i(TAG, "Got onConnect, replacing mDevice instance");
            // Later writes, the reconnect address and the device saved after the update all use
            // this instance rather than the one from the intent.
            mDevice = device;
        }

        @Override
        public void onDisconnect() {
            // Disconnects are only acted on once the device has been told to enter DFU. That
            // includes a drop in the middle of the transfer, which reconnects here and then resets
            // in onServicesDiscovered.
            if (!mIsInDfu) {
                return;
            }

            // Clear existing devices before reconnecting in DFU mode
            mDispatcher.forgetAllDevices();

            // Attempt re-connection after 5 seconds
            // TODO: consider adding a timeout
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                // Waits 5 seconds before reconnecting.
                public void run() {
                    reconnectToDeviceInDfuMode();
                }
            }, 5000);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
            // Completion is detected only when the summed lengths of the acknowledged data writes
            // equal the file length exactly. mWrittenBytes must be back at 0 before any resend of
            // the file.
            if (characteristic.getUuid().equals(KingBleConstants.OTA_DATA_CHARACTERISTIC_UUID)) {

                // FIRMWARE: Set bytes written to the current count + the length of the byte array written
                mWrittenBytes += characteristic.getValue().length;

                // FIRMWARE: Update progress bar
                updateProgressForOngoingOta();

                // Compare the newly-written value with the file size to determine if the write is complete
                // TODO: consider adding a second layer of validation before claiming success (i.e. calculate checksum)
                if (mWrittenBytes == mOtaData.length) {
                    Log.w(TAG, "All FW update data written successfully");

                    // Update UI with cleanup message
                    updateProgressForOtaCompletion();

                    // Let device know that the process is completed
                    writeOtaFinishedCommand();
                }

            } else if (characteristic.getUuid().equals(KingBleConstants.OTA_CONTROL_CHARACTERISTIC_UUID)) {
                // Both the begin and finish payloads go to the control characteristic, so this
                // flag is the only way to tell the two acknowledgements apart. The first ack after
                // a reset is taken as "begin" and sets the flag. Any later ack is taken as
                // "finish".
                if (!mIsPerformingOta) {
                    // OTA begin command
                    Log.w(TAG, "OTA start command acknowledged. Starting to write FW update data");
                    mIsPerformingOta = true;

                    // Break the OTA binary into byte arrays that comprise the entire file
                    ArrayList<byte[]> chunkedFirmwareData = chunkFirmwareData(mOtaData);
                    // Every chunk is queued at once. Progress and completion are driven only by
                    // the per-chunk write acknowledgements that follow.
                    writeOtaFirmwareData(chunkedFirmwareData);
                } else {
                    // OTA finish command
                    Log.w(TAG, "OTA finished command acknowledged. OTA complete");
                    performCleanupForOtaCompletion();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt) {
            // Ensure the device we connected to has the OTA service
            if (gatt.getService(KingBleConstants.OTA_SERVICE_UUID) == null) {
                // Connections without the OTA service are ignored, so no transfer starts on them.
                return;
            }

            // If the OTA Control characteristic has been found, proceed to start an OTA update
            if (gatt.getService(KingBleConstants.OTA_SERVICE_UUID)
                    .getCharacteristic(KingBleConstants.OTA_CONTROL_CHARACTERISTIC_UUID) != null) {
                // The first service discovery in DFU mode starts the update. Discovery while a
                // transfer is already running means the link was re-established, and the transfer
                // restarts from zero.
                if (!mIsPerformingOta) {
                    // Begin OTA update now that we are connected to a DFU device
                    startOtaUpdate();
                } else {
                    // This is a reconnection that was automatically established during an interruption
                    Log.w(TAG, "Disconnected from device while performing OTA, resetting progress");
                    handleAntennaReconnection();
                }
            }
        }
    };

    // BroadcastReceiver that listens for BLE radio state change and automatically proceeds to the launch screen
    private BroadcastReceiver mBleAdapterStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
                // Every radio state step is broadcast. Steps leaving STATE_ON belong to the
                // disable that was just requested. Later steps either turn the radio back on or
                // move on once it is on.
                if (previousState == BluetoothAdapter.STATE_ON) {
                    // Ignore the transition away from the enabled state
                    return;
                }

                // Attempt to continue by enabling the radio after a delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        // Each qualifying broadcast posts its own check, so this can run more than
                        // once. enable() produces further broadcasts that land here again.
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter != null && !adapter.isEnabled()) {
                            Log.w(TAG, "Re-enabled Bluetooth radio");
                            adapter.enable();
                        } else if (adapter != null && adapter.isEnabled()) {
                            proceedToLaunchScreen();
                        }
                    }
                }, 5000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ota_update);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Device Update");

        // prevent the device's screen from sleeping
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initial setup to check for in-progress OTA update
        mIsInDfu = getIntent().getBooleanExtra(ALREADY_IN_OTA, false);

        // Grab a handle to the device passed in the intent
        mDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // store the old device authentication status for use later
        mDispatcher = BluetoothSerialDispatcher.getInstance(this);
        // Captured before any device data is cleared; performCleanupForOtaCompletion restores
        // these values after the update.
        mDeviceWasAuthenticated = mDispatcher.deviceAuthenticated();
        mOnboardingRequired = mDispatcher.onboardingRequired();

        // Setup progress bar and description
        mProgressDescription = findViewById(R.id.ota_progress_description);
        mProgressBar = findViewById(R.id.ota_progress_bar);

        // Grab OTA data in the form of a raw binary stream
        mOtaData = readOtaFile();
        // Without file data, neither the DFU transition nor the transfer starts; the alert closes
        // the screen.
        if (mOtaData == null) {
            showAlertForInvalidFile();
        } else if (!mIsInDfu) {
            // Transition to DFU mode
            transitionToDfu();
        } else {
            // If the device is already in DFU mode, proceed with the update
            Log.w(TAG, "Device already in DFU mode, starting OTA directly");
            // The intent says the device is already in DFU, so the transition command is skipped.
            startOtaUpdate();
        }
    }

    // Override our action bar methods to prevent accidentally navigating out of an in-progress OTA update
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow gets the same warning as the back button instead of leaving
        // the screen.
        if (id == android.R.id.home) {
            showAlertForInterruptedOta();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        showAlertForInterruptedOta();
    }

    // Read the binary file from resources, with provisions to throw a popup alert if the file is missing
    private byte[] readOtaFile() {

        // Using a byte array output stream in order to convert our input stream from raw bytes to a byte array
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            InputStream inputStream = this.getResources().openRawResource(FIRMWARE_UPDATE_FILE);

            // Failures while opening or reading end in the catch block below, which returns null.
            if (inputStream == null) {
                Log.e(TAG, "Error opening input stream");
                showAlertForInvalidFile();
                return null;
            }

            byte[] buffer = new byte[1024];
            // Copies the resource 1024 bytes at a time until read returns -1 at end of stream.
            for (int length; (length = inputStream.read(buffer)) != -1; ) {
                byteStream.write(buffer, 0, length);
            }

            byte[] data = byteStream.toByteArray();
            inputStream.close();
            byteStream.close();

            return data;
        } catch(Exception e) {
            Log.e(TAG, "Unable to read OTA file");
            e.printStackTrace();
        }

        return null;
    }

    // Required step to perform an OTA update: set the device into DFU
    public void transitionToDfu() {
        Log.w(TAG, "Transitioning device to DFU mode");
        BluetoothSerialOperation op = new BluetoothSerialOperation(
                mDevice,
                KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.WRITE_CHARACTERISTIC_UUID,
                mCallback,
                new AntennaCommands.TransitionToOtaCommand().getData());

        mDispatcher.add(op);
        // Set when the command is queued, not when it is acknowledged. startOtaUpdate and
        // onDisconnect both depend on this flag.
        mIsInDfu = true;
    }

    // Required step to perform an OTA update: reconnect to device in DFU mode
    // This is formatted as a function in order to run after a delay.
    private void reconnectToDeviceInDfuMode() {
        Log.i(TAG, "Attempting to reconnect to device in DFU mode");

        // Create a new BluetoothDevice instance with the same address since the original may be in use
        BluetoothManager bluetoothManager =
                (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Uses the address of mDevice, which onConnect may have replaced with the instance from
        // the latest connection.
        BluetoothDevice deviceToConnectTo = bluetoothManager.getAdapter().getRemoteDevice(mDevice.getAddress());

        if (deviceToConnectTo != null) {
            // Connect to the device in DFU mode
            BluetoothSerialOperation op = new BluetoothSerialOperation(
                    BluetoothSerialOperation.BluetoothOperationType.SIMPLE_CONNECT,
                    deviceToConnectTo,
                    KingBleConstants.OTA_SERVICE_UUID,
                    null, // read - not used
                    null, // write - not used
                    mCallback,
                    null);
            mDispatcher.add(op);
        }
    }

    /**
     * Requires mIsInDfu, set either by transitionToDfu or by the ALREADY_IN_OTA extra.
     */
    public void startOtaUpdate() {
        if (!mIsInDfu) {
            Log.e(TAG, "Device not ready for OTA, call transitionToDfu() first");
            return;
        }

        Log.w(TAG, "Device ready for OTA, starting OTA now");
        writeOtaStartCommand();

        // The remainder of the FW update operation is handled by onCharacteristicWrite()
        // Success is only assumed at the final written packet
    }

    // Break the binary file into byte arrays that are sent individually
    // This allows the process to have a defined size, as well as allowing the progress bar to be updated
    private ArrayList<byte[]> chunkFirmwareData(byte[] firmwareFile) {

        // A file shorter than one chunk is sent as a single write of the whole array; an empty
        // array gives one empty chunk. Longer files are cut into 55-byte slices with a shorter
        // tail, e.g. 120 bytes becomes 55, 55 and 10.
        if (firmwareFile.length < FIRMWARE_CHUNK_SIZE) {
            ArrayList<byte[]> thisFileInOneChunk = new ArrayList<>();
            thisFileInOneChunk.add(firmwareFile);
            return thisFileInOneChunk;
        } else {
            ArrayList<byte[]> chunks = new ArrayList<>();

            for (int i = 0; i < firmwareFile.length; i += FIRMWARE_CHUNK_SIZE) {
                chunks.add(Arrays.copyOfRange(firmwareFile, i, Math.min(firmwareFile.length, i + FIRMWARE_CHUNK_SIZE)));
            }

            return chunks;
        }
    }

    private void writeOtaStartCommand() {
        Log.w(TAG, "Writing OTA start command to device");
        BluetoothSerialOperation op = new BluetoothSerialOperation(
                mDevice,
                KingBleConstants.OTA_SERVICE_UUID,
                KingBleConstants.OTA_CONTROL_CHARACTERISTIC_UUID,
                mCallback,
                OTA_BEGIN_TRANSFER_PAYLOAD
        );
        mDispatcher.add(op);
    }

    private void writeOtaFinishedCommand() {
        Log.w(TAG, "Writing OTA finish/done command to device");
        BluetoothSerialOperation op = new BluetoothSerialOperation(
                mDevice,
                KingBleConstants.OTA_SERVICE_UUID,
                KingBleConstants.OTA_CONTROL_CHARACTERISTIC_UUID,
                mCallback,
                OTA_TRANSFER_COMPLETE_PAYLOAD
        );
        mDispatcher.add(op);
    }

    private void writeOtaFirmwareData(ArrayList<byte[]> dataChunks) {
        Log.d(TAG, "Writing OTA firmware data to device");
        for (byte[] dataChunk : dataChunks) {
            BluetoothSerialOperation op = new BluetoothSerialOperation(
                    mDevice,
                    KingBleConstants.OTA_SERVICE_UUID,
                    KingBleConstants.OTA_DATA_CHARACTERISTIC_UUID,
                    mCallback,
                    dataChunk
            );
            mDispatcher.add(op);
        }
    }

    // Update the progress bar and description with the percentage of the OTA update completed
    private void updateProgressForOngoingOta() {
        // Percent of the file acknowledged so far, rounded, e.g. 550 of 1000 bytes gives 55. The
        // value is captured by the Runnable below, which applies it on the UI thread.
        int progressBarStatus = (int) Math.round(((double) mWrittenBytes) / mOtaData.length * 100.0);
        Log.d(TAG, String.format("Written bytes: %d, total length: %d, current progress: %d%%",
                mWrittenBytes, mOtaData.length, progressBarStatus));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(progressBarStatus);
                mProgressDescription.setText(String.format("Update in progress: %d%%", progressBarStatus));
            }
        });
    }

    // Alert the user that the update is complete
    private void updateProgressForOtaCompletion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDescription.setText("Update complete, please wait");
            }
        });
    }

    // Reset OTA state and startOtaUpdate to resume download
    private void handleAntennaReconnection() {

        // Reset state
        mWrittenBytes = 0;
        // Drop queued writes from the interrupted attempt so that their acknowledgements are not
        // added to the freshly zeroed mWrittenBytes.
        mDispatcher.stopAllOperations();
        // Cleared so the next control-write ack counts as a new begin, which queues the whole file
        // again from byte 0.
        mIsPerformingOta = false;

        // Update UI to let the user know what to expect
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(0);
                mProgressDescription.setText("Disconnected, reconnecting...");
            }
        });

        Log.w(TAG, "Attempt to restart OTA update in 5 seconds");

        // Retry download after a delay
        // TODO: add a sane number of retries here
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // mIsInDfu is still true here, so startOtaUpdate passes its check and writes the
                // begin command again.
                startOtaUpdate();
            }
        }, 5000);
    }

    // Reset OTA state, restore the saved device data and toggle the radio to reconnect
    private void performCleanupForOtaCompletion() {

        // Reset state
        mIsPerformingOta = false;
        // Cleared before the radio is toggled so the resulting disconnect does not schedule a DFU
        // reconnection.
        mIsInDfu = false;
        mWrittenBytes = 0;

        // Update UI to let the user know something is happening
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDescription.setText("Reconnecting to device, please wait...");
            }
        });

        // clear old device data after a successful OTA update
        // NOTE: the original mDevice is saved again and its authentication status restored after wiping the persisted devices
        mDispatcher.forgetAllDevices();
        // forgetAllDevices wipes the stored data, so the device, its authentication status and the
        // onboarding state captured in onCreate are written back afterwards.
        mDispatcher.saveDevice(mDevice);
        mDispatcher.setDeviceAuthenticationStatus(mDeviceWasAuthenticated);
        if (!mOnboardingRequired) {
            // Onboarding was already done before the update, so keep it marked as done
            mDispatcher.markOnboardingAsDone();
        }

        // disable and re-enable Bluetooth to initiate a re-connection
        toggleBluetoothRadio();
    }

    private void toggleBluetoothRadio() {
        // register the broadcast receiver for BLE radio state changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before disable() so that no state change is missed.
        this.registerReceiver(mBleAdapterStateReceiver, intentFilter);

        // disable the bluetooth adapter
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The radio is only disabled if it is on; the flow continues in mBleAdapterStateReceiver.
        if (adapter != null && adapter.isEnabled()) {
            adapter.disable();
            // we now continue in the callback above
        }
    }

    // Provide a soft way out of the app when the OTA update is run
    private void restartApp() {
        Log.w(TAG, "Restart app option was chosen");
        // Re-launch app and flush previous states immediately
        Intent launchScreen = new Intent(this, LaunchScreenActivity.class);
        // Clears activities above the launch screen so no earlier state from this update remains
        // in the back stack.
        launchScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells the launch screen to restart the app entirely.
        launchScreen.putExtra(SHOULD_RESTART, true); // Flag to indicate that the app should restart entirely
        startActivity(launchScreen);
        finishAndRemoveTask(); // api 21+
    }

    // Proceed to the usual launch flow
    private void proceedToLaunchScreen() {
        // The receiver reference is nulled after the first pass. Repeated calls from queued radio
        // checks return here instead of unregistering twice or launching again.
        if (mBleAdapterStateReceiver == null) {
            return;
        }

        Log.w(TAG, "Proceeding to launch screen");

        // unregister the Bluetooth adapter state broadcast receiver and remove the reference to it
        this.unregisterReceiver(mBleAdapterStateReceiver);
        mBleAdapterStateReceiver = null;

        // update the stored device
        mDispatcher.saveDevice(mDevice);

        // start the launch screen activity with the device
        Intent launchScreen = new Intent(this, LaunchScreenActivity.class);
        launchScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passes the device on so the launch screen can reconnect to it after the update.
        launchScreen.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        startActivity(launchScreen);
        finishAndRemoveTask(); // api 21+
    }

    private void showAlertForInvalidFile() {
        new AlertDialog.Builder(this)
                .setTitle("Oops")
                .setMessage("There is an error fetching the firmware update, please try again later.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();

    }

    private void showAlertForInterruptedOta() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage("Firmware update is currently in progress, it is highly recommended to stay on this screen and wait for it to complete. If the update is stuck, select the Quit option to perform the update again during the next app launch.")
                .setPositiveButton("Wait", null)
                .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restartApp();
                    }
                })
                .create();
        alertDialog.show();

        // The button only exists once the dialog is shown, so the colour is set after show().
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAlertRed));
    }

}
