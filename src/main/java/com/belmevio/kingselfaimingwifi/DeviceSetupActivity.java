/*
 * Finds nearby antennas over Bluetooth Low Energy, lists them, and connects to the one the user
 * picks, then routes to the next screen based on the services the device exposes. Each resume
 * resets the result set, asks for Bluetooth if it is off, and runs a ten-second low-latency scan
 * whose callback keeps only devices with matching names. When the timer fires, the names fill the
 * list fragment, or a Rescan button appears if none matched. Picking a row queues a connect
 * operation on the shared dispatcher. mCallback records the device and, once services are known,
 * sends it to PIN entry, the main screen, onboarding or the update flow.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperationCallback;
import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceSetupActivity extends AppCompatActivity implements DeviceScanResultFragment.DeviceResultListListener {

    /**
     * Scan length in milliseconds: the stop task is posted this long after the scan starts, so
     * each scan runs for 10 seconds unless onPause cancels it first.
     */
    private static final long FALCON_BLUETOOTH_SCAN_TIMEOUT = 10_000L;
    /**
     * Tags the enable-Bluetooth request so onActivityResult can tell its result apart from other
     * results.
     */
    private static final int ENABLE_BT_REQUEST_CODE = 1;
    private static final String TAG = DeviceSetupActivity.class.getSimpleName();
    private DeviceScanResultFragment mDeviceScanResultFragment;
    private TextView mDevicesFoundTextView;
    private ProgressBar mProgressBar;
    private Button mRescanButton;
    /**
     * Holds the matching devices from the current scan and is replaced with an empty set on each
     * scan. Because BluetoothDevice equality compares addresses, repeated advertisements from one
     * device do not add entries.
     */
    private Set<BluetoothDevice> mScanResults;
    /**
     * Non-null once any scan has started; onPause uses that to decide whether a scan and its stop
     * task need cancelling.
     */
    private Runnable mStopScanRunnable;
    private ScanCallback mScanCallback;
    /**
     * Created during construction on the main thread, so posted tasks run on the main looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set only by mCallback.onConnect; every advance method returns without navigating while it is
     * null.
     */
    private BluetoothDevice mConnectedDevice;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSerialDispatcher mDispatcher;
    private List<String> mRowData;
    /**
     * Set by onActivityResult, which runs before the onResume that follows the system dialog, and
     * cleared by that onResume.
     */
    private boolean mBluetoothDeclined;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setup);
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDispatcher = BluetoothSerialDispatcher.getInstance(this);
        setupActionBar();
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the user declines to turn Bluetooth on, Rescan asks again instead of this resume.
        if (mBluetoothDeclined) {
            mBluetoothDeclined = false;
            showOptionForRescan();
            return;
        }
        performBleSetupAndScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts a new scan with a new callback, so the running one is stopped here with
        // its own callback, together with its pending stop task.
        BluetoothLeScanner bleScanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (mStopScanRunnable != null && bleScanner != null) {
            mHandler.removeCallbacks(mStopScanRunnable);
            bleScanner.stopScan(mScanCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, or a result for another request, clears the flag, so only a declined
        // enable request skips the automatic scan.
        mBluetoothDeclined = requestCode == ENABLE_BT_REQUEST_CODE && resultCode != RESULT_OK;
    }

    @Override
    public void onBackPressed() {
        if (mConnectedDevice != null) {
            // Releases the GATT connection before leaving so the antenna is not held after the
            // user backs out; the Cancel button of the update dialog also comes through here.
            mDispatcher.closeGattForDevice(mConnectedDevice);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void bindViews() {
        mProgressBar = findViewById(R.id.device_scan_progress_bar);
        mDevicesFoundTextView = findViewById(R.id.devices_found_text_view);
        mRescanButton = findViewById(R.id.rescan_button);
        mDeviceScanResultFragment =
                (DeviceScanResultFragment) getSupportFragmentManager().findFragmentById(R.id.device_scan_result_fragment);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("KING Falcon\u2122 Setup");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void performBleSetupAndScan() {
        // A fresh set each time, so a rescan counts from zero. The list shown from an earlier scan
        // stays in the adapter until new results replace it.
        mScanResults = new HashSet<>();
        mDevicesFoundTextView.setText("Scanning for your KING Falcon\u2122 Antenna...");
        // The enable request does not block, so the scan below starts right away. If Bluetooth is
        // still off, startBleScan returns early. Returning from the system dialog runs onResume
        // again, which starts a new scan once the user has turned Bluetooth on.
        promptEnableBluetooth();
        // Builds a new callback object; it has to exist before startBleScan passes it to the
        // scanner and to the stop task.
        setUpScanFilterAndCallback();
        showProgressBar();
        startBleScan();
    }

    private void promptEnableBluetooth() {
        // If Bluetooth adapter is null, device likely does not support Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_CODE);
        }
    }
    private void setUpScanFilterAndCallback() {
        // Both single and batched results go through trySaveDevice, and a failed scan goes
        // straight to the Rescan state.
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                trySaveDevice(result.getDevice());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    trySaveDevice(result.getDevice());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                showOptionForRescan();
            }
        };
    }

    private void startBleScan() {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter is null, cannot proceed.");
            return;
        }
        // Low-latency mode scans most aggressively, which suits a short, user-facing scan.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        final BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // The scanner is unavailable while Bluetooth is turned off
        if (bleScanner == null) {
            Log.e(TAG, "BluetoothLeScanner is null, cannot proceed.");
            return;
        }
        // Captures this scan's scanner and the current mScanCallback, stops the scan, and then
        // either shows the collected names or the Rescan option.
        mStopScanRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleScanner.stopScan(mScanCallback);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        Log.i(TAG, "Stopped scan");
                        showResultsIfAvailable();
                    }
                });
            }
        };
        // The stop task is posted before the scan starts, so every started scan has a pending
        // stop, which onPause cancels together with the scan.
        mHandler.postDelayed(mStopScanRunnable, FALCON_BLUETOOTH_SCAN_TIMEOUT);
        // An empty filter list lets every advertisement through; name matching happens in
        // trySaveDevice instead.
        bleScanner.startScan(new ArrayList<ScanFilter>(), scanSettings, mScanCallback);
        Log.i(TAG, "Started scan");
    }

    private void trySaveDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        if (device.getName() == null) {
            return;
        }
        // Only 8-character names pass. Checking the length first also makes the substring(0, 3)
        // below safe; a 7-character name is dropped here.
        if (device.getName().length() != 8) {
            return;
        }
        // A name is kept when its first three characters equal either the normal-mode prefix or
        // the update-mode prefix, so antennas in either mode are listed.
        if (!device.getName().substring(0, 3).equals(KingBleConstants.CLIENT_NAME_PREFIX) && !device.getName().substring(0, 3).equals(KingBleConstants.OTA_NAME_PREFIX)) {
            return;
        }
        mScanResults.add(device);
        // Worked example: with one matching device the text reads "1 Device Found..."; a second
        // distinct device makes it "2 Devices Found...".
        String deviceWord = mScanResults.size() > 1 ? " Devices Found..." : " Device Found...";
        mDevicesFoundTextView.setText(mScanResults.size() + deviceWord);
        Log.i(TAG, "Found device: " + device.getName());
    }

    private void showResultsIfAvailable() {
        // An empty scan shows the Rescan button and leaves the progress state, so the list
        // fragment stays hidden.
        if (mScanResults.size() == 0){
            showOptionForRescan();
            return;
        }
        // Row order is the set's iteration order; connectDevice copies the same set again, so a
        // row position maps to the same device as long as the set is not changed in between.
        mRowData = new ArrayList<>();
        for (BluetoothDevice device : mScanResults) {
            mRowData.add(device.getName());
        }
        // Each row uses the device-row layout and puts the name into its device_name text view.
        ArrayAdapter arrayAdapter =
                new ArrayAdapter(this, R.layout.list_row_device_scan_result, R.id.device_name, mRowData);
        mDeviceScanResultFragment.setListAdapter(arrayAdapter);
        hideProgressBar();
    }

    private void showProgressBar() {
        // The fragment may not have a view yet, so the list is hidden only when one exists.
        if (mDeviceScanResultFragment.getView() != null) {
            mDeviceScanResultFragment.getView().setVisibility(View.INVISIBLE);
        }
        mRescanButton.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mDevicesFoundTextView.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (mDeviceScanResultFragment.getView() != null) {
            mDeviceScanResultFragment.getView().setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        // The Rescan button is left as it was; only showOptionForRescan makes it visible.
        mDevicesFoundTextView.setVisibility(View.INVISIBLE);
    }

    private void advanceToPinEntry() {
        if (mConnectedDevice == null) {
            return;
        }
        Intent intent = new Intent(DeviceSetupActivity.this, EnterPinActivity.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mConnectedDevice);
        startActivity(intent);
        // Finishing removes the setup screen from the back stack, so Back from PIN entry does not
        // return to the scan.
        finish();
    }

    private void advanceToMainActivity() {
        if (mConnectedDevice == null) {
            return;
        }
        Intent intent;
        // Saved devices go to onboarding while the dispatcher reports it is still needed, and
        // otherwise to the main screen.
        if (mDispatcher.onboardingRequired()) {
            intent = new Intent(DeviceSetupActivity.this, AntennaConnectedActivity.class);
        } else {
            intent = new Intent(DeviceSetupActivity.this, MainActivity.class);
            // CLEAR_TOP closes any activities above an existing main screen, so the app returns to
            // a single main screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mConnectedDevice);
        startActivity(intent);
        finish();
    }

    private void advanceToOtaUpdate() {
        if (mConnectedDevice == null) {
            return;
        }
        Intent intent = new Intent(DeviceSetupActivity.this, OtaUpdateActivity.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mConnectedDevice);
        intent.putExtra(OtaUpdateActivity.ALREADY_IN_OTA, true);
        // Unlike the other advance methods this one does not finish, so Back from the update
        // screen returns here.
        startActivity(intent);
    }

    private void showOptionForRescan() {
        mDevicesFoundTextView.setText("No Device Found.");
        mProgressBar.setVisibility(View.INVISIBLE);
        mRescanButton.setVisibility(View.VISIBLE);
    }

    /**
     * Bound to the Rescan button; it repeats the full setup, including the Bluetooth prompt if the
     * adapter is off.
     */
    public void rescan(View view) {
        performBleSetupAndScan();
    }

    @Override
    public void connectDevice(int position) {
        // Copies the result set so the fragment's row position can index it; see
        // showResultsIfAvailable for how the order lines up.
        List<BluetoothDevice> deviceList = new ArrayList<>();
        deviceList.addAll(mScanResults);
        System.out.println("deviceList: " + deviceList);
        String address = "";
        final BluetoothDevice device;
        try {
            address = deviceList.get(position).getAddress();
        } catch (IndexOutOfBoundsException e){
            Log.e(TAG, "Caught exception " + e);
        }
        System.out.println("hardware address: " + address);
        device = mBluetoothAdapter.getRemoteDevice(address);
        System.out.println("device is: " + device);
        if (device != null) {
            // The progress view replaces the list while the connect operation runs in the
            // dispatcher's queue.
            DeviceSetupActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevicesFoundTextView.setText("Connecting to " + device.getName() + "...");
                    showProgressBar();
                }
            });
            // SIMPLE_CONNECT names only the device and service; the progress and result arrive
            // later through mCallback.
            BluetoothSerialOperation connectOperation = new BluetoothSerialOperation(
                    BluetoothSerialOperation.BluetoothOperationType.SIMPLE_CONNECT,
                    device,
                    KingBleConstants.TRANSPORT_SERVICE_UUID,
                    null,
                    null,
                    mCallback,
                    null);
            mDispatcher.add(connectOperation);
        }
    }

    /**
     * Shared by the connect and descriptor-write operations. It records the connected device,
     * reports connection errors, and picks the next screen after service discovery.
     */
    private BluetoothSerialOperationCallback mCallback = new BluetoothSerialOperationCallback() {
        @Override
        public void onConnect(BluetoothDevice device) {
            Log.i(TAG, "Got onConnect(), connected to " + device.getAddress());
            mConnectedDevice = device;
        }

        @Override
        public void onGattError() {
            DeviceSetupActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog has no handler for its button, and hiding the progress again
                    // shows the device list so the user can pick another row.
                    new AlertDialog.Builder(DeviceSetupActivity.this)
                            .setTitle("Failed to connect to device")
                            .setMessage("Unable to connect to the KING Falcon\u2122 antenna, please try again.")
                            .setPositiveButton("OK", null)
                            .show();
                    hideProgressBar();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt) {
            // Transport service wins when present; the update service is checked only when the
            // transport service is missing. If neither is found, nothing further happens.
            if (gatt.getService(KingBleConstants.TRANSPORT_SERVICE_UUID) != null) {
                // We got here because we are connected via Transport mode
                Log.w(TAG, "Got onServicesDiscovered for device in Transport mode, setting up indications");
                setupIndicationsForTransportMode(gatt);
                // A device counts as saved only when the dispatcher's stored address equals the
                // connected address; a null stored address or a null mConnectedDevice sends the
                // user to PIN entry, whose advance method then needs mConnectedDevice.
                if (mDispatcher.getSavedDeviceAddress() != null && mConnectedDevice != null &&
                        mDispatcher.getSavedDeviceAddress().equals(mConnectedDevice.getAddress())) {
                    Log.d(TAG, "This is a saved device, continue to MainActivity");
                    advanceToMainActivity();
                } else {
                    Log.d(TAG, "New device, advancing to PIN entry");
                    advanceToPinEntry();
                }
            } else if (gatt.getService(KingBleConstants.OTA_SERVICE_UUID) != null) {
                // We got here because we are connected but the antenna is in OTA mode
                Log.w(TAG, "Got onServicesDiscovered for device in OTA mode, prompting to proceed to OTA update screen");
                showAlertForUpdateRequired();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            byte[] payload = characteristic.getValue();
            if (payload != null && payload.length > 0) {
                StringBuilder stringBuilder = new StringBuilder(payload.length);
                for (byte byteChar : payload) {
                    // Each byte becomes two hex digits and a space; for bytes 0x41 and 0x0A the
                    // hex line reads "41 0A ".
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                String toLog = new String(payload) + "\n" + stringBuilder.toString();
                Log.i(TAG, "Received data of size: " + payload.length + " content: " + toLog);
            }
        }
    };

    private void setupIndicationsForTransportMode(BluetoothGatt gatt) {
        if (gatt.getService(KingBleConstants.TRANSPORT_SERVICE_UUID) == null) {
            Log.e(TAG, "Cannot find TRANSPORT_SERVICE_UUID as part of service discovery");
            return;
        }
        // Turns on local delivery of changes for the read characteristic; the peripheral also
        // needs its config descriptor written, which the queued operation below does.
        boolean success = gatt.setCharacteristicNotification(
                gatt.getService(KingBleConstants.TRANSPORT_SERVICE_UUID).getCharacteristic(KingBleConstants.READ_CHARACTERISTIC_UUID), true);
        if (!success) {
            Log.e(TAG, "Failed to set up characteristic notification/indication");
            return;
        }
        // The descriptor write goes through the dispatcher queue with the other operations rather
        // than straight to gatt, with the indication value as its payload.
        BluetoothSerialOperation writeDescriptorOp = new BluetoothSerialOperation(
                BluetoothSerialOperation.BluetoothOperationType.WRITE_DESCRIPTOR,
                mConnectedDevice,
                KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.READ_CHARACTERISTIC_UUID,
                KingBleConstants.CLIENT_CHARACTERISTIC_CONFIG,
                mCallback,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        mDispatcher.add(writeDescriptorOp);
    }

    private void showAlertForUpdateRequired() {
        DeviceSetupActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(DeviceSetupActivity.this)
                        .setTitle("Antenna Update Required")
                        .setMessage("This antenna needs to be updated before it can be used. No internet connection is required.")
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                advanceToOtaUpdate();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onBackPressed();
                            }
                        })
                        .create();
                // Touching outside does not dismiss the dialog, so the user has to choose Update
                // or Cancel.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }
}
