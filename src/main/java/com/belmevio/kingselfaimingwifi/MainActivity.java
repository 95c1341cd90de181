/*
 * Runs the main screen for a paired antenna. It holds the current Bluetooth LE device and shows
 * the connected network in a header. It exchanges request and response frames with the antenna
 * through the shared BluetoothSerialDispatcher. If no device arrives in the intent, it asks the
 * dispatcher to restore the saved one, shows a reconnection overlay and starts a 20-second timer.
 * mCallback then stops the timer on connect, turns on indications once services are found, and
 * either re-sends the saved PIN or opens PIN entry. Incoming indications are routed by their first
 * byte. A PIN acknowledgement requests the firmware version, that response requests the serial
 * number, and the serial number response may show an update dialog or open the onboarding scan.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperationCallback;
import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.AntennaCommands;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.Command;
import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.FirmwareVersion;
import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.ScanResponse;

import java.util.Arrays;

public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Action strings for connection broadcasts; this activity registers a receiver only for the
     * disconnected action.
     */
    public static final String SAVED_DEVICE_CONNECTED_BROADCAST = "com.belmevio.kingselfaimingwifi.SAVED_DEVICE_CONNECTED_BROADCAST";
    public static final String SAVED_DEVICE_DISCONNECTED_BROADCAST = "com.belmevio.kingselfaimingwifi.SAVED_DEVICE_DISCONNECTED_BROADCAST";

    /**
     * Boolean intent extra; when true, the network scan screen opens by itself once the serial
     * number response has been handled.
     */
    static final String SHOULD_SCAN_IMMEDIATELY = "com.belmevio.kingselfaimingwifi.SHOULD_SCAN_IMMEDIATELY";
    /**
     * Boolean intent extra read in onAttachedToWindow to open the options menu as soon as the
     * screen appears.
     */
    static final String SHOULD_OPEN_MENU = "com.belmevio.kingselfaimingwifi.SHOULD_OPEN_MENU";

    /**
     * Null until the intent supplies a device or mCallback.onConnect stores the restored one; it
     * is the target of every queued command and is passed on to the child screens.
     */
    private BluetoothDevice mDevice;
    private BluetoothSerialDispatcher mDispatcher;
    /**
     * Taken from the intent; when true, the header expects a SELECTED_NETWORK extra to describe
     * the aimed network.
     */
    private boolean mAntennaIsAimed;
    /**
     * Set only in onCreate and cleared once the scan screen is opened or an update is offered, so
     * the automatic scan runs at most once per activity instance.
     */
    private boolean mShouldPerformOnboardingScan;
    /**
     * Scan results copied from the intent; imageForSignalStrength treats index 0 as the strongest
     * entry and the last index as the weakest.
     */
    private ScanResponse[] mNetworkScanResults;
    private Button mAvailableNetworksButton;
    private RelativeLayout mReconnectionContainer;

    // Having a CountDownTimer here means we can start and stop it when we get the indication that
    // the device has disconnected
    private CountDownTimer mReconnectTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Scales the header image so its intrinsic width fills the screen width. For example, a
        // 540 px drawable on a 1080 px screen gives a ratio of 2.0, applied to both axes. The
        // ratio is a float division because imageWidth is a float.
        ImageView imageHeader = findViewById(R.id.imageView);
        Matrix matrix = imageHeader.getImageMatrix();
        float imageWidth = imageHeader.getDrawable().getIntrinsicWidth();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float scaleRatio = screenWidth / imageWidth;
        matrix.postScale(scaleRatio, scaleRatio);
        imageHeader.setImageMatrix(matrix);

        mDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        mDispatcher = BluetoothSerialDispatcher.getInstance(this);
        mAntennaIsAimed = getIntent().getBooleanExtra(SignalAcquisitionActivity.ANTENNA_IS_AIMED, false);
        mShouldPerformOnboardingScan = getIntent().getBooleanExtra(SHOULD_SCAN_IMMEDIATELY, false);
        mAvailableNetworksButton = findViewById(R.id.available_networks_button);
        mReconnectionContainer = findViewById(R.id.main_activity_reconnection_container);

        // Without a device passed in, fall back to the saved device
        if (mDevice == null) {
            // Leaves mDevice null until onConnect runs, so the action bar title is set from that
            // callback instead.
            attemptReconnectToSavedDevice();
        } else {
            setupActionBar();
        }

        // Must run before onResume, because setHeaderBarInformation maps RSSI against
        // mNetworkScanResults.
        parseResultsIfAvailable();

        // Listen for disconnection broadcasts until onDestroy, also while other screens are on top
        registerReceiver(mConnectionStatusReceiver,
                new IntentFilter(MainActivity.SAVED_DEVICE_DISCONNECTED_BROADCAST));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The menu open is posted with a 250 ms delay rather than called directly, so it happens
        // after the window attach has finished.
        if (getIntent().getBooleanExtra(SHOULD_OPEN_MENU, false)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openOptionsMenu();
                }
            }, 250);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                Intent deviceInfoIntent = new Intent(this, DeviceInfoActivity.class);
                // mDevice is passed as it stands, so it is null while a reconnect is still
                // pending.
                deviceInfoIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
                startActivity(deviceInfoIntent);
                return true;
            case R.id.menu_forget_device:
                displayForgetDeviceWarning();
                return true;
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.menu_wifi_extender:
                startActivity(new Intent(this, WifiExtenderSettingsActivity.class));
                return true;
        }
        // Any other item id falls through to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // INVISIBLE rather than GONE keeps the button's space in the layout when no scan results
        // came with the intent.
        boolean showAvailable = getIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS) != null;
        mAvailableNetworksButton.setVisibility(showAvailable ? View.VISIBLE : View.INVISIBLE);
        setHeaderBarInformation();

        if (mDevice != null) {
            // Only asked when the device is already known; after a reconnect the firmware request
            // comes from the PIN acknowledgement instead.
            obtainAntennaFirmwareVersion();
        }
    }

    /**
     * Starts a 20 second timer while the app is attempting to reconnect to the device. If it is
     * not stopped before it expires, a dialog offers to retry or forget the device.
     */
    private void startReconnectTimer() {
        Log.w(TAG, "Starting connection validity timer");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A timer from an earlier attempt is cancelled first, so only the newest can expire.
                stopReconnectTimer();
                // Using the same 20000 ms value for the duration and the tick interval makes the
                // timer fire once, at onFinish, after 20 seconds. It is built inside runOnUiThread
                // so onFinish is delivered on the main looper.
                mReconnectTimer = new CountDownTimer(20000, 20000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {

                        // Don't crash on dialogs that shouldn't be triggered
                        if (isFinishing()) {
                            return;
                        }

                        Log.e(TAG, "Reconnect timer triggered, antenna likely disconnected");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog cannot be dismissed by back or an outside touch, so
                                // the user must choose Retry or Forget. Retry goes through
                                // attemptReconnectToSavedDevice, which shows the overlay again and
                                // starts a fresh timer.
                                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Failed to Reconnect")
                                        .setMessage("Unable to connect. Please recycle power to your KING Falcon™ antenna and try again. You can also choose to forget the device if you no longer want to be connected to it.")
                                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                attemptReconnectToSavedDevice();
                                            }
                                        })
                                        .setNegativeButton("Forget", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {
                                                forgetDevices();
                                            }
                                        })
                                        .create();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                // Button colouring happens after show() because AlertDialog
                                // creates its buttons only when it is shown.
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAlertRed));
                            }
                        });
                    }
                };
                mReconnectTimer.start();
            }
        });
    }

    /**
     * Can be called any number of times; nulling the field lets the next call return early.
     */
    private void stopReconnectTimer() {
        if (mReconnectTimer == null) {
            return;
        }
        mReconnectTimer.cancel();
        mReconnectTimer = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; the receiver stays active until this
        // point.
        unregisterReceiver(mConnectionStatusReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.w(TAG, "onBackPressed called on MainActivity, unsubscribe from indications because LaunchScreenActivity will re-subscribe");
        // Runs before super.onBackPressed so the unsubscribe is queued while the device and
        // dispatcher are still in reach.
        disableIndications();
        super.onBackPressed();
    }

    /*******************************
     * Miscellaneous methods
     *******************************/

    private void setupActionBar() {
        // Needs a non-null mDevice; it is called only from onCreate with an intent device or from
        // onConnect.
        getActionBar().setTitle(mDevice.getName());
        getActionBar().setDisplayShowTitleEnabled(true);
    }

    private void setHeaderBarInformation() {
        // The header is a nested layout, so the view holding the SSID and RSSI icon is found
        // inside signal_info_header_bar.
        RelativeLayout headerView = findViewById(R.id.signal_info_header_bar).findViewById(R.id.signal_info_view);
        final TextView forExtenderConnection = findViewById(R.id.wifi_extender_setup_text_view);
        final Button networkScanButton = findViewById(R.id.network_scan_button);
        final TextView ssidTextView = headerView.findViewById(R.id.ssid_text_view);
        final ImageView rssiImageView = headerView.findViewById(R.id.rssi_imageview);

        runOnUiThread(new Runnable() {
            public void run() {
                if (mAntennaIsAimed) {
                    // When the antenna is aimed, the intent is expected to carry the selected
                    // network; its RSSI is shown as bars relative to the current scan results.
                    ScanResponse connectedNetwork = getIntent().getParcelableExtra(NetworkScanResultActivity.SELECTED_NETWORK);
                    ssidTextView.setText(connectedNetwork.getSsid());
                    rssiImageView.setImageDrawable(imageForSignalStrength(connectedNetwork.getRssi()));
                    forExtenderConnection.setVisibility(View.VISIBLE);
                } else {
                    ssidTextView.setText("No network connected");
                    rssiImageView.setImageDrawable(getDrawable(R.drawable.ic_signal_wifi_off));
                    forExtenderConnection.setVisibility(View.GONE);
                }

                // Uses the same check as onResume: the label reads Rescan whenever the intent
                // already carries scan results.
                if (getIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS) != null) {
                    networkScanButton.setText("Rescan");
                } else {
                    networkScanButton.setText("Scan");
                }
            }
        });
    }

    /**
     * The View argument is unused, which lets parseGenericResponse call this with null.
     */
    public void showNetworkScanScreen(View view) {
        Intent intent = new Intent(this, NetworkScanActivity.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        startActivity(intent);
    }

    public void showAvailableNetworks(View view) {
        Intent intent = new Intent(this, NetworkScanResultActivity.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        // Scan results are forwarded only if this activity received some, so the results screen
        // sees the same list.
        if (getIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS) != null) {
            intent.putExtra(NetworkScanActivity.SCAN_RESULTS, getIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS));
        }
        startActivity(intent);
    }

    /**
     * Attempts to reconnect to a previously-saved device. {@code mCallback.onConnect(BluetoothDevice)}
     * will be called upon connection as usual. Shows a spinner while running.
     */
    private void attemptReconnectToSavedDevice() {
        Log.d(TAG, "Attempting to reconnect to saved device");
        // Order: queue the restore request, show the overlay, then start the timer. onConnect
        // cancels the timer if the connection succeeds within 20 seconds; otherwise the retry
        // dialog appears.
        mDispatcher.attemptRestoreDevice(mCallback);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mReconnectionContainer.setVisibility(View.VISIBLE);
            }
        });
        startReconnectTimer();
    }

    /*******************************
     * Connection Status Receiver
     *******************************/

    private BroadcastReceiver mConnectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the saved-device disconnect is ignored.
            if(intent.getAction().equals(MainActivity.SAVED_DEVICE_DISCONNECTED_BROADCAST)){
                Log.w(TAG, "Disconnected from saved device");
                attemptReconnectToSavedDevice();
            }
        }
    };

    /*******************************
     * Data transmission + helpers
     *******************************/

    private void obtainAntennaFirmwareVersion() {
        Log.d(TAG, "Obtaining antenna firmware version...");
        Command command = new AntennaCommands.GetFirmwareVersionCommand();
        // The response arrives through mCallback.onCharacteristicChanged and is handled by
        // parseGenericResponse, which then requests the serial number.
        sendCommand(command);
    }

    private void obtainAntennaSerialNumber() {
        Log.d(TAG, "Obtaining antenna serial number...");
        // Called only from the firmware-version branch of parseGenericResponse, which chains the
        // two requests.
        Command command = new AntennaCommands.GetSerialNumberCommand();
        sendCommand(command);
    }

    /**
     * Synchronized so commands from the UI thread and from callback threads enter the dispatcher
     * queue one at a time. Each command's bytes are written to the write characteristic, and
     * answers come back as indications on the read characteristic.
     */
    private synchronized void sendCommand(Command command) {
        Log.d(TAG, "Sending command...");
        mDispatcher.add(new BluetoothSerialOperation(mDevice, KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.WRITE_CHARACTERISTIC_UUID, mCallback, command.getData()));
    }

    private void saveAntennaFirmwareVersion(byte[] versionBytes) {
        // Each byte is masked with 0xff to read it as 0 to 255; for example, byte 0xC8 becomes 200
        // rather than -56. The caller has already checked that the payload has six bytes.
        FirmwareVersion firmwareVersion = new FirmwareVersion(
                versionBytes[0] & 0xff, versionBytes[1] & 0xff,
                versionBytes[2] & 0xff,versionBytes[3] & 0xff,
                versionBytes[4] & 0xff, versionBytes[5] & 0xff);

        Log.w(TAG, String.format("Saving: BLE Firmware Version %s, WiFi Firmware Version %s", firmwareVersion.getBleVersion(), firmwareVersion.getWifiVersion()));
        mDispatcher.saveAntennaFirmwareInformation(firmwareVersion);
    }

    private void saveAntennaSerialNumber(byte[] serialNumberBytes) {
        // Decodes the 14-byte payload with the platform default charset.
        String serialNumber = new String(serialNumberBytes);
        Log.w(TAG, String.format("Saving antenna serial number: %s", serialNumber));
        mDispatcher.saveAntennaSerialNumber(serialNumber);
    }

    /*******************************
     * UI Methods
     *******************************/

    /**
     * Returns one of the packaged drawable 'signal tower' assets based on where the given RSSI
     * falls between the strongest and weakest scan results.
     *
     * @param rssi The RSSI to map to one of the 'bars' from weak to strong
     */
    private Drawable imageForSignalStrength(int rssi) {

        // With no scan results there is nothing to compare against, so the zero-bar icon is
        // returned.
        if (mNetworkScanResults == null || mNetworkScanResults.length == 0) {
            return getDrawable(R.drawable.ic_signal_wifi_0_bar);
        }

        int maxRssi = mNetworkScanResults[0].getRssi();
        int minRssi = mNetworkScanResults[mNetworkScanResults.length - 1].getRssi();

        // Places rssi on a 0 to 100 scale between the weakest and strongest scan results. For
        // example, with max -40, min -90 and rssi -65, this gives 25 / 50 * 100 = 50, which maps
        // to two bars. A value above max exceeds 100 and falls through to the zero-bar icon; a
        // value below min goes negative and gives one bar.
        int percentageRssi = (int) Math.ceil(((float) (rssi - minRssi) / (float) (maxRssi - minRssi) * 100));

        if (percentageRssi <= 25) {
            return getDrawable(R.drawable.ic_signal_wifi_1_bar);
        } else if (percentageRssi <= 50) {
            return getDrawable(R.drawable.ic_signal_wifi_2_bar);
        } else if (percentageRssi <= 75) {
            return getDrawable(R.drawable.ic_signal_wifi_3_bar);
        } else if (percentageRssi <= 100) {
            return getDrawable(R.drawable.ic_signal_wifi_4_bar);
        }
        return getDrawable(R.drawable.ic_signal_wifi_0_bar);
    }

    private void displayForgetDeviceWarning() {
        // OK clears every saved device and relaunches the launch screen; Cancel only closes the
        // dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Are you sure?")
                .setMessage("You'll need to go through the device setup process again the next time you want to use the app. The app will now restart.")
                .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        forgetDevices();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();
        dialog.show();
        // Colours the destructive OK button red; this must happen after show(), because the button
        // exists only from then on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAlertRed));
    }

    private void displayOtaUpdate() {
        // Wrapped in runOnUiThread because it is reached from the Bluetooth response path; No
        // simply dismisses the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Software update available")
                        .setMessage("A newer version of software is available for your antenna. Do you want to update now?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(getBaseContext(), OtaUpdateActivity.class);
                                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
                                startActivity(intent);
                            }})
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
    }

    /**
     * Check if scan results exist and attempt to parse them if so.
     */
    private void parseResultsIfAvailable() {

        Parcelable[] savedScanResults = getIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS);

        if (savedScanResults == null) {
            return;
        }

        // Copied element by element because the extra comes back as a Parcelable[] array object,
        // which cannot be cast to ScanResponse[] as a whole.
        mNetworkScanResults = new ScanResponse[savedScanResults.length];
        for (int i = 0; i < savedScanResults.length; i++) {
            mNetworkScanResults[i] = (ScanResponse) savedScanResults[i];
        }
    }

    private void forgetDevices() {
        // Has the same effect as forgetDeviceAndRestart, reached from the menu and the
        // reconnect-timer dialog.
        BluetoothSerialDispatcher.getInstance(this).forgetAllDevices();
        restartApp();
    }

    private void restartApp() {
        Intent intent = new Intent(this, LaunchScreenActivity.class);
        // CLEAR_TOP removes any activities above an existing launch screen in the task, and
        // finish() removes this one, so the app restarts from setup.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /***************************
     * Bluetooth Methods
     ***************************/

    private void setupIndications(BluetoothGatt gatt) {
        // Indications need both steps: turning on characteristic notification locally, then
        // writing ENABLE_INDICATION_VALUE to the client configuration descriptor on the antenna.
        // The caller has already confirmed that the transport service exists.
        if (!gatt.setCharacteristicNotification(gatt.getService(KingBleConstants.TRANSPORT_SERVICE_UUID)
                .getCharacteristic(KingBleConstants.READ_CHARACTERISTIC_UUID), true)) {
            Log.e(TAG, "Failed to set up characteristic notification/indication");
            return;
        }

        BluetoothSerialOperation op = new BluetoothSerialOperation(
                BluetoothSerialOperation.BluetoothOperationType.WRITE_DESCRIPTOR, mDevice,
                KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.READ_CHARACTERISTIC_UUID,
                KingBleConstants.CLIENT_CHARACTERISTIC_CONFIG,
                mCallback, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        // The descriptor write is queued in the dispatcher ahead of any PIN command sent
        // afterwards in onServicesDiscovered.
        mDispatcher.add(op);
        // Logged once the write is queued, not after the antenna confirms it.
        Log.w(TAG, "Successfully reconnected and re-setup indications");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the reconnection overlay that attemptReconnectToSavedDevice made visible.
                mReconnectionContainer.setVisibility(View.INVISIBLE);
                Toast.makeText(MainActivity.this, "Successfully reconnected!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void disableIndications() {
        // Until a reconnect delivers the device in onConnect there is nothing to unsubscribe from
        if (mDevice == null) {
            return;
        }
        // The GATT connection is looked up in the dispatcher; without one there is nothing to
        // unsubscribe.
        BluetoothGatt gatt = mDispatcher.getGattForDevice(mDevice);
        if (gatt == null) {
            Log.e(TAG, "Unable to find gatt for device " + mDevice.getAddress());
            return;
        }

        BluetoothGattCharacteristic readCharacteristic = gatt.getService(KingBleConstants.TRANSPORT_SERVICE_UUID)
                .getCharacteristic(KingBleConstants.READ_CHARACTERISTIC_UUID);
        if (readCharacteristic == null) {
            Log.e(TAG, "Unable to find the TX service for " + mDevice.getAddress());
            return;
        }

        // Mirrors setupIndications: turn off the local subscription, then queue a write of
        // DISABLE_NOTIFICATION_VALUE, which clears both notification and indication bits in the
        // descriptor.
        if (!gatt.setCharacteristicNotification(readCharacteristic, false)) {
            Log.e(TAG, "Failed to disable characteristic notification/indication");
            return;
        }

        BluetoothSerialOperation op = new BluetoothSerialOperation(
                BluetoothSerialOperation.BluetoothOperationType.WRITE_DESCRIPTOR, mDevice,
                KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.READ_CHARACTERISTIC_UUID,
                KingBleConstants.CLIENT_CHARACTERISTIC_CONFIG,
                mCallback, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        mDispatcher.add(op);
        Log.w(TAG, "Successfully disabled notifications/indications");
    }

    /*******************************
     * Bluetooth Callback
     *******************************/

    private BluetoothSerialOperationCallback mCallback = new BluetoothSerialOperationCallback() {

        @Override
        public void onConnect(BluetoothDevice device) {
            // Stopped first so the failure dialog cannot appear after a successful connection.
            stopReconnectTimer();
            Log.w(TAG, "Reconnected to saved device: " + device.getAddress());
            // From here on, commands, menu screens and disableIndications use the restored device.
            mDevice = device;
            runOnUiThread(new Runnable() {
                public void run() {
                    // Called on the UI thread because this callback can arrive on a Bluetooth
                    // thread.
                    setupActionBar();
                }
            });
        }

        @Override
        public void onGattError() {
            Log.e(TAG, "Failed to reconnect to saved device");

            // Don't crash on dialogs that shouldn't be triggered
            if (isFinishing()) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Failed to Reconnect")
                            .setMessage("Unable to connect. Please recycle power to your KING Falcon™ antenna and try again. You can also choose to forget the device if you no longer want to be connected to it.")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // This retry asks the dispatcher directly, without showing the
                                    // overlay or starting a new reconnect timer.
                                    mDispatcher.attemptRestoreDevice(mCallback);
                                }
                            })
                            .setNegativeButton("Forget", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    forgetDevices();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // Colours the Forget button red after show(), once the button exists.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAlertRed));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt) {
            // Ensure the correct service is present
            if (gatt.getService(KingBleConstants.TRANSPORT_SERVICE_UUID) != null) {
                Log.d(TAG, "Got onServicesDiscovered, setting up indications.");

                // Indications are set up before the PIN command is queued, so the PIN
                // acknowledgement can be received.
                setupIndications(gatt);

                // We may already be authenticated from a previous session
                if (mDispatcher.deviceAuthenticated()) {
                    Log.i(TAG, "Device is marked as being authenticated from a previous session, re-authenticating with saved PIN");
                    reauthenticateWithSavedPin();
                } else {
                    advanceToPinEntry();
                }
            } else if (gatt.getService(KingBleConstants.OTA_SERVICE_UUID) != null) {
                Log.e(TAG, "Connected to device in DFU mode while on launch screen. Forgetting device and restarting activity");
                forgetDeviceAndRestart();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
            byte[] data = ch.getValue();
            // Empty or missing values are ignored, so data[0] below always exists.
            if (data == null || data.length <= 0) {
                return;
            }

            // The hex dump is used only for logging; for example, bytes 0x01 0xA2 become "01 A2 ".
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }

            String initialResult = new String(data);
            String resultString = initialResult + "\n" + stringBuilder.toString();
            Log.i(TAG, "Received data of size: " + data.length + " content: " + resultString);

            // Frames are routed by the opcode in byte 0; any other opcode is ignored.
            if (data[0] == KingBleConstants.CommandOpcode.GENERIC_RESPONSE.getRaw()) {
                parseGenericResponse(data);
            } else if (data[0] == KingBleConstants.CommandOpcode.ACKNOWLEDGEMENT.getRaw()) {
                parseAckResponse(data);
            }
        }
    };

    /*******************************
     * Response Parsers
     *******************************/

    private void parseGenericResponse(byte[] responseData) {
        // Frame layout: byte 0 is the opcode, byte 1 is the length, byte 2 is the command
        // answered, and the payload starts at byte 3.
        byte commandType = responseData[2];

        if (commandType == KingBleConstants.CommandOpcode.REQUEST_FIRMWARE_VERSION.getRaw()) {
            // The serial number is requested before the firmware frame is validated, so the chain
            // goes on even when this response is rejected.
            obtainAntennaSerialNumber();

            int expectedDataLength = 6;
            // The length byte minus 3 must equal 6, so a length byte of 9 is accepted. The payload
            // then runs from index 3 to the end of the frame.
            int providedDataLength = (responseData[1] & 0xff) - 3;
            if (providedDataLength != expectedDataLength) {
                Log.e(TAG, "Malformed generic response for GetFirmwareVersionCommand");
                return;
            }
            byte[] firmwareDataBytes = Arrays.copyOfRange(responseData, 3, responseData.length);
            saveAntennaFirmwareVersion(firmwareDataBytes);
        } else if (commandType == KingBleConstants.CommandOpcode.REQUEST_SERIAL_NUMBER.getRaw()) {

            int expectedDataLength = 14;
            // For the serial number, the length byte itself is compared with 14, with no header
            // bytes subtracted.
            int providedDataLength = (responseData[1] & 0xff);
            if (providedDataLength != expectedDataLength) {
                Log.e(TAG, "Malformed generic response for GetSerialNumberCommand");
                return;
            }
            byte[] serialDataBytes = Arrays.copyOfRange(responseData, 3, responseData.length);
            saveAntennaSerialNumber(serialDataBytes);

            // Reads the firmware version stored from the previous response to decide whether an
            // update dialog is needed.
            FirmwareVersion currentVersion = mDispatcher.retrieveAntennaFirmwareInformation();
            if (currentVersion.bleFirmwareUpdateRequired()) {
                // Skip the onboarding scan so it doesn't open on top of the update dialog; the
                // user can start a scan manually afterwards.
                mShouldPerformOnboardingScan = false;
                displayOtaUpdate();
            }

            if (mShouldPerformOnboardingScan) {
                Log.w(TAG, "Moving to scan screen immediately as requested by onboarding screen");
                // Passes null because showNetworkScanScreen ignores its View argument. Onboarding
                // is then marked done in the dispatcher so it is not repeated.
                showNetworkScanScreen(null);
                mDispatcher.markOnboardingAsDone();
                mShouldPerformOnboardingScan = false;
            }
        }
    }

    private void parseAckResponse(byte[] data) {
        // In an acknowledgement, byte 2 names the command being acknowledged and byte 3 holds the
        // status code.
        byte commandType = data[2];
        boolean success = (data[3] == KingBleConstants.AckStatusCode.SUCCESS.getRaw());

        // Only PIN acknowledgements are handled; acknowledgements for other commands are ignored.
        if (commandType == KingBleConstants.CommandOpcode.ENTER_PIN.getRaw()) {
            if (success) {
                Log.d(TAG, "Authentication with saved PIN was successful");
                // A successful PIN starts the firmware-version then serial-number chain in
                // parseGenericResponse.
                obtainAntennaFirmwareVersion();
            } else {
                Log.e(TAG, "PIN authentication failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Unable to authenticate")
                                .setMessage("The app was unable to re-authenticate with your KING Falcon™ using your saved PIN, please go through the initial pairing process again.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Forgets the device so the user goes through pairing
                                        // again from the launch screen.
                                        forgetDeviceAndRestart();
                                    }
                                })
                                .show();
                    }
                });
            }
        }
    }

    /**************************************************
     * Navigation Methods
     **************************************************/

    private synchronized void forgetDeviceAndRestart() {
        // Synchronized so overlapping calls from the UI and callback threads do not interleave the
        // forget and relaunch steps.
        Log.w(TAG, "Forgetting device and restarting launch screen activity");

        mDispatcher.forgetAllDevices();
        Intent intent = new Intent(this, LaunchScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void advanceToPinEntry() {
        Log.w(TAG, "Device was not authenticated, going to PIN entry");
        Intent intent = new Intent(this, EnterPinActivity.class);
        // Passes the device so the PIN screen can authenticate against the same connection.
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        startActivity(intent);
    }

    private void reauthenticateWithSavedPin() {
        SharedPreferences sharedPreferences = getSharedPreferences(BluetoothSerialDispatcher.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // "****" is the default when no PIN is stored and is treated as missing; a stored PIN with
        // that exact value would be handled the same way.
        String savedPin = sharedPreferences.getString("com.belmevio.kingselfaimingwifi.SAVED_DEVICE_PIN", "****");

        if (savedPin.equals("****")) {
            Log.e(TAG, "Saved PIN was corrupted");
            forgetDeviceAndRestart();
            return;
        }

        Log.d(TAG, "Sending EnterPinCommand");
        // The antenna's acknowledgement of this command is handled in parseAckResponse.
        Command command = new AntennaCommands.EnterPinCommand(savedPin);
        sendCommand(command);
    }
}
