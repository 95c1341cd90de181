/*
 * Drives a Wi-Fi scan on a Bluetooth LE antenna device and hands the networks it finds to the
 * results screen. On resume it queues a Clear command. The device's acknowledgement of Clear
 * triggers a Start Scan command and a 15-second watchdog timer. Device notifications arrive
 * through the shared callback: scan-response packets go into the SSID-keyed result map and
 * acknowledgement packets drive the state logic. A Start Scan acknowledgement ends the scan,
 * either opening the results screen with the sorted networks or warning that none were found,
 * while mIsScanning records whether Stop Scan must be sent on destroy.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperationCallback;
import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.AntennaCommands;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.Command;
import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.ScanResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkScanActivity extends AppCompatActivity {
    private static final String TAG = NetworkScanActivity.class.getSimpleName();
    /**
     * New SSIDs weaker than this RSSI are dropped in parseScanResponse, but an SSID already in the
     * map can still be replaced by a stronger reading.
     */
    private static final int MINIMUM_VIABLE_RSSI = -99;
    /**
     * Set true only after Start Scan is queued. onResume reads it so it does not restart a running
     * scan, and onDestroy reads it to decide on Stop Scan. Stop Scan and the Start Scan or Stop
     * Scan acknowledgements clear it.
     */
    private boolean mIsScanning = false;

    /**
     * Best reading per SSID, keyed by the SSID text, so one network seen at several angles
     * collapses to its strongest RSSI.
     */
    private Map<String, ScanResponse> mScanResults;

    private BluetoothSerialDispatcher mDispatcher;
    private BluetoothDevice mDevice;

    private TextView mNetworksFoundTextView;
    /**
     * Watchdog armed after Start Scan; it is null whenever no timer is running, which
     * stopConnectionValidityTimer checks for.
     */
    private CountDownTimer mConnectionValidityTimer;

    /**
     * Intent extra key for the ScanResponse array passed to the results screen and carried onward
     * by it.
     */
    static final String SCAN_RESULTS = "NetworkScanActivityResults";

    /**
     * Attached to every operation built in sendCommand, so disconnects and notifications for this
     * screen all arrive here; dialogs and view updates from here are posted with runOnUiThread so
     * they run on the UI thread whatever thread calls in.
     */
    private BluetoothSerialOperationCallback mCallback = new BluetoothSerialOperationCallback() {
        @Override
        public void onDisconnect() {
            Log.e(TAG, "Disconnected in the middle of network scan");
            // A finishing activity gets no dialog; otherwise confirming the dialog leaves the
            // screen through onBackPressed.
            if (isFinishing()) return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(
                            NetworkScanActivity.this)
                            .setTitle(R.string.extender_disconnected_title)
                            .setMessage(R.string.extender_disconnected_message)
                            .setPositiveButton(
                                    "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int which) {
                                            onBackPressed();
                                        }
                                    })
                            .show();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Each byte becomes two uppercase hex digits and a space, so bytes 0x05 and 0xC4
                // log as "05 C4 "; the builder's initial capacity is only a sizing hint.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                String data_string = new String(data) + "\n" + stringBuilder.toString();
                Log.i(TAG, "Received data of size: " + data.length + " content: " + data_string);
                // The first byte is the opcode; packets with any other opcode are logged and
                // otherwise ignored.
                if (data[0] == KingBleConstants.CommandOpcode.SCAN_RESPONSE.getRaw()) {
                    parseScanResponse(data);
                }
                else if (data[0] == KingBleConstants.CommandOpcode.ACKNOWLEDGEMENT.getRaw()) {
                    parseAckResponse(data);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_scan);

        // Shared dispatcher instance that queues the Bluetooth writes made by sendCommand.
        mDispatcher = BluetoothSerialDispatcher.getInstance(this);
        // The target device must come in the launching intent; every command is addressed to it.
        mDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        mScanResults = new HashMap<>();
        mNetworksFoundTextView = findViewById(R.id.devices_found_text_view);

        setupActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a scan still in progress gets a Stop Scan, so leaving mid-scan halts the device.
        if (mIsScanning) sendStopScanCommand();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the Clear-then-Start sequence on first launch and on every resume without a
        // running scan.
        if (!mIsScanning) startScanPrep();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation shows the same confirmation dialog as the cancel button; cancel does
            // not use its view argument.
            cancel(findViewById(R.id.cancel_button));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Button handler that advises letting the scan finish, though confirming still leaves through
     * onBackPressed, after which onDestroy sends Stop Scan if the scan is running.
     */
    public void cancel(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(
                        NetworkScanActivity.this)
                        .setMessage("Please allow scan to complete to see available networks.")
                        .setPositiveButton(
                                "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        d.dismiss();
                                        onBackPressed();
                                    }
                                })
                        .show();
            }
        });
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Scanning for Networks");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void advanceToScanResults() {
        // Copies the map values into a list; reverseOrder uses ScanResponse's own compareTo, so
        // that method sets the final order.
        List<ScanResponse> scanTempResults = new ArrayList<>();
        String[] keys = mScanResults.keySet().toArray(new String[mScanResults.size()]);
        for (int i = 0; i < keys.length; i++) {
            scanTempResults.add(mScanResults.get(keys[i]));
        }
        // A list of zero or one entry needs no sort.
        if (mScanResults.size() > 1) Collections.sort(scanTempResults,
                Collections.reverseOrder());

        Intent intent = new Intent(NetworkScanActivity.this, NetworkScanResultActivity.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        // Results travel as an array extra, and this screen finishes so Back from the results
        // screen does not return to a completed scan.
        intent.putExtra(SCAN_RESULTS, scanTempResults.toArray(
                new ScanResponse[scanTempResults.size()]));
        startActivity(intent);
        NetworkScanActivity.this.finish();
    }

    private void showAlertForNoNetworkFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(
                        NetworkScanActivity.this)
                        .setTitle("No network found")
                        .setMessage("Please move to another location or try again later.")
                        .setPositiveButton(
                                "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        d.dismiss();
                                        onBackPressed();
                                    }
                                })
                        .show();
            }
        });
    }

    private void startScanPrep() {
        Log.i(TAG, "Starting preparation for scan \u2014 sending a Clear command");
        // Clear must be acknowledged before scanning, because parseAckResponse starts the scan
        // only on the CLEAR acknowledgement.
        Command clearCommand = new AntennaCommands.ClearCommand();
        sendCommand(clearCommand);
    }
    private void sendStartScanCommand() {
        Log.i(TAG, "Starting scan");
        Command scanCommand = new AntennaCommands.StartScanCommand(0, 0, 0, null);
        sendCommand(scanCommand);
        // The flag and the watchdog are set once the command is queued, not when the device
        // confirms it.
        mIsScanning = true;
        startConnectionValidityTimer();
    }

    private void sendStopScanCommand() {
        Log.i(TAG, "Stopping scan");
        Command stopCommand = new AntennaCommands.StopScanCommand();
        sendCommand(stopCommand);
        mIsScanning = false;
        stopConnectionValidityTimer();
    }

    private void startConnectionValidityTimer() {
        Log.w(TAG, "Starting connection validity timer");
        // The timer is built on the UI thread because CountDownTimer posts its callbacks to the
        // looper of the thread that creates it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The interval equals the 15-second duration, so onTick has nothing to do and only
                // onFinish matters; it fires unless a scan response cancels the timer first.
                mConnectionValidityTimer = new CountDownTimer(15_000, 15_000) {
                    public void onTick(long millisUntilFinished) {}

                    public void onFinish() {
                        if (isFinishing()) return;
                        Log.e(TAG,
                                "Connection validity timer triggered, antenna likely disconnected");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(
                                        NetworkScanActivity.this)
                                        .setTitle(R.string.extender_disconnected_title)
                                        .setMessage(R.string.extender_disconnected_message)
                                        .setPositiveButton(
                                                "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface d,
                                                                        int which) {
                                                        onBackPressed();
                                                    }
                                                })
                                        .show();
                            }
                        });
                    }
                }.start();
            }
        });
    }

    private void stopConnectionValidityTimer() {
        // Returns early when no timer is running, so repeated calls, such as one for every scan
        // response, do nothing.
        if (mConnectionValidityTimer == null) {
            return;
        }
        mConnectionValidityTimer.cancel();
        mConnectionValidityTimer = null;
    }

    /**
     * Wraps the command bytes in an operation on the transport service's write characteristic and
     * hands it to the dispatcher; synchronized so concurrent callers add their operations one at a
     * time.
     */
    private synchronized void sendCommand(Command command) {
        byte[] data = command.getData();
        BluetoothSerialOperation operation = new BluetoothSerialOperation(
                mDevice,
                KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.WRITE_CHARACTERISTIC_UUID,
                mCallback,
                data);
        mDispatcher.add(operation);
    }

    /**
     * Header layout: bytes 2-3 hold the antenna angle, the upper nibble of byte 4 holds the
     * channel, byte 5 holds the record count, and records start at byte 6.
     */
    private void parseScanResponse(byte[] data) {
        // Any scan response, even a malformed one, cancels the watchdog, and it is not restarted
        // for later packets.
        stopConnectionValidityTimer();
        byte[] rawScanResults;
        if (data.length < 6) {
            Log.e(TAG, "Scan response is shorter than its header, ignoring");
            return;
        }
        // The angle is little-endian 16-bit: byte 2 = 0x2C and byte 3 = 0x01 give 0x012C = 300.
        int angle = (data[3] & 0xFF) << 8 | (data[2] & 0xFF);
        // Byte 4 = 0xB0 gives channel 11; the low nibble is ignored.
        int channel = (data[4] & 0xFF) >> 4;
        int numResults = data[5] & 0xFF;
        Log.d(TAG, String.format("Found %d results at angle of %d and channel %d.",
                numResults, angle, channel));

        String ssid;
        int rssi, singleResultBytes;

        // A zero count leaves both the map and the on-screen count untouched.
        if (numResults == 0) return;
        rawScanResults = Arrays.copyOfRange(data, 6, data.length);
        for (int i = 0; i < numResults; i++) {
            // Each record: [length][rssi][ssid bytes...], length covers the whole record
            if (rawScanResults.length < 2) {
                Log.e(TAG, "Scan results array ended before all records were read, aborting");
                return;
            }
            // The record length is a signed byte, so a length above 127 comes out negative and is
            // rejected by the next check.
            singleResultBytes = rawScanResults[0];
            if (singleResultBytes < 2) {
                Log.e(TAG, "Scan result record length is smaller than a record header, aborting");
                return;
            }
            if (rawScanResults.length < singleResultBytes) {
                Log.e(TAG, "Scan results array is smaller than expected size given by record"
                        + " length, aborting");
                return;
            }
            // Example record 07 C4 48 6F 6D 65 58: length 7, RSSI 0xC4 as a signed byte is -60,
            // and bytes 2 to 6 form the SSID "HomeX", decoded with the platform default charset.
            rssi = rawScanResults[1];
            ssid = new String(Arrays.copyOfRange(rawScanResults, 2, singleResultBytes));
            Log.d(TAG, String.format("RSSI: %d, SSID: %s, Angle: %d", rssi, ssid, angle));

            ScanResponse scanResponse = new ScanResponse(rssi, angle, channel, ssid);
            // A known SSID is replaced only by a strictly stronger reading, and that reading's
            // angle and channel replace the old ones too.
            if (mScanResults.containsKey(ssid)) {
                if (mScanResults.get(ssid).getRssi() < rssi) {
                    mScanResults.put(ssid, scanResponse);
                }
            }
            else if (ssid.trim().length() > 0 && rssi >= MINIMUM_VIABLE_RSSI) {
                mScanResults.put(ssid, scanResponse);
            }

            // Moves past the consumed record; a malformed later record aborts the rest of the
            // packet but keeps the records already stored.
            rawScanResults = Arrays.copyOfRange(rawScanResults, singleResultBytes,
                    rawScanResults.length);
        }
        // Refreshes the count even when every record in the packet was filtered out.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNetworksFoundTextView.setText(String.format("%d networks found",
                        mScanResults.size()));
            }
        });
    }

    private void parseAckResponse(byte[] data) {
        if (data.length < 3) {
            Log.e(TAG, "Acknowledgement is shorter than expected, ignoring");
            return;
        }
        // Byte 2 of an acknowledgement holds the opcode being acknowledged.
        byte opcode = data[2];
        // A Start Scan acknowledgement marks the end of the scan; with at least one stored network
        // the results screen opens.
        if ((opcode == KingBleConstants.CommandOpcode.START_SCAN.getRaw())
                && (mScanResults.size() > 0)) {
            Log.i(TAG, "Scan complete, advancing to network selection screen");
            mIsScanning = false;
            advanceToScanResults();
        }
        else if ((opcode == KingBleConstants.CommandOpcode.STOP_SCAN.getRaw())
                && (mScanResults.size() > 0)) {
            Log.i(TAG, "Scan stopped");
            mIsScanning = false;
        }
        else if ((opcode == KingBleConstants.CommandOpcode.START_SCAN.getRaw())
                && (mScanResults.isEmpty())) {
            Log.w(TAG, "No results to show");
            mIsScanning = false;
            showAlertForNoNetworkFound();
        }
        else if (opcode == KingBleConstants.CommandOpcode.CLEAR.getRaw()) {
            Log.i(TAG, "Received ACK for initial clear command, safe to start scan now");
            sendStartScanCommand();
        }
    }
}
