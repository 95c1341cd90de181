package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation;
import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperationCallback;
import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.AntennaCommands;
import com.belmevio.kingselfaimingwifi.bluetoothutil.commands.Command;
import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.ScanResponse;

/**
 * Class to provide visual UI for aiming the antenna, activity to pop up immediately when the selected network (to be connected to) has been determined.
 */
public class SignalAcquisitionActivity extends Activity {

    /******************** Constants **********************/
    private static final String TAG = SignalAcquisitionActivity.class.getSimpleName();

    // Extra's IDs
    static final String ANTENNA_IS_AIMED = "SignalAcquisitionActivityAntennaIsAimed";

    /******************** Members **********************/
    private BluetoothDevice mDevice;
    /**
     * Shared dispatcher from getInstance(this); every command this screen sends is queued through
     * it.
     */
    private BluetoothSerialDispatcher mDispatcher;

    /**
     * Comes from the intent extra read in onCreate, which dereferences it at once, so that extra
     * must be present.
     */
    private ScanResponse mTargetNetwork;
    /**
     * Stays null when the intent carried no scan array. imageForSignalStrength treats the first
     * entry as the strongest and the last as the weakest.
     */
    private ScanResponse[] mNetworkScanResults; // List of possible networks found in the environment

    private String mAccessPointName;

    // UI elements
    private TextView mTitleTextView;
    private ImageView mIconView;
    private Button mCancelOrDoneButton;

    /**
     * mIsAiming is true from sending the move command until its ACK arrives. mIsAimed is set only
     * by that ACK and switches the button from cancel to continue.
     */
    private boolean mIsAiming = false;
    private boolean mIsAimed  = false;

    /******************** Activity functions **********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signal_acquisition);

        ImageView view = findViewById(R.id.imageView);
        Matrix matrix = view.getImageMatrix();

        // Desired width doesn't change
        float imageViewDesiredWidth = view.getDrawable().getIntrinsicWidth();
        // Set image width to cover screen (displayWidth)
        float displayWidth = getResources().getDisplayMetrics().widthPixels;
        // Scales the drawable to the full screen width on both axes, so the aspect ratio is kept,
        // e.g. a 540 px image on a 1080 px display gives 2.0.
        float scaleToApply = displayWidth / imageViewDesiredWidth;
        // Apply scaling
        matrix.postScale(scaleToApply, scaleToApply);
        view.setImageMatrix(matrix);
        mDispatcher = BluetoothSerialDispatcher.getInstance(this);

        // Get target device and network from intent from NetworkSelectionActivity
        mDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Same key is forwarded in navigateToMainActivity; getSsid() on the next line needs this
        // extra to be set.
        mTargetNetwork = getIntent().getParcelableExtra(NetworkScanResultActivity.SELECTED_NETWORK);
        mAccessPointName = mTargetNetwork.getSsid();

        // Setup GUI components
        setupComponents();

        // Setup action bar
        setupActionBar();

        // Send aiming commands and tell user to wait
        startAntennaAim();

        // Parse network scan strengths (if possible)
        parseResults();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already sent the aim command and set mIsAiming, so the first onResume sends
        // nothing. Once the ACK has cleared the flag, resuming sends the move command again.
        if (!mIsAiming) {
            startAntennaAim();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection from the menu
        switch (item.getItemId()) {
            case android.R.id.home:
                // User chose the "Up" item, just treat this as a back button press
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /******************** UI setup **********************/
    private void setupComponents() {
        // Get GUI components
        mTitleTextView = this.findViewById(R.id.header_text_view);
        mIconView = this.findViewById(R.id.icon_view);
        mCancelOrDoneButton = this.findViewById(R.id.cancel_or_back_button);

        // Update text elements
        String initialTitle = "Locating " + mAccessPointName + "...";
        mTitleTextView.setText(initialTitle);

    }

    /**
     * Before the ACK this stops the antenna rotation and leaves. After it, the flow moves forward
     * instead.
     */
    public void cancelOrDone(View view) {
        if (!mIsAimed) {

            // Send stop antenna rotation command
            Log.d(TAG, "Sending stop scan command to antenna");
            sendCommand(new AntennaCommands.StopScanCommand());

            // Navigate back
            onBackPressed();

        } else {

            // Continue to connect to network
            navigateToMainActivity();
        }
    }

    private void navigateToMainActivity() {
        final Intent i = new Intent(this, MainActivity.class);
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        i.putExtra(ANTENNA_IS_AIMED, true);

        // Scan results and the selected network are forwarded only when the scan array extra
        // exists.
        if (getIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS) != null) {
            i.putExtra(NetworkScanActivity.SCAN_RESULTS, getIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS));
            i.putExtra(NetworkScanResultActivity.SELECTED_NETWORK, (Parcelable) getIntent().getParcelableExtra(NetworkScanResultActivity.SELECTED_NETWORK));
        }

        // With CLEAR_TOP, an existing MainActivity in the task has everything above it removed and
        // is recreated with this intent.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                   | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        finish(); // Done with this activity, sending all data forward
    }

    private void setupActionBar() {
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("Locating Network...");
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void parseResults() {
        // Get received data
        final Parcelable[] scanResults = getIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS);
        if (scanResults == null) {
            return;
        }

        // Cast parcelables back to ScanResponse's
        mNetworkScanResults = new ScanResponse[scanResults.length];
        // Each element must be a ScanResponse, otherwise the cast throws ClassCastException.
        for (int i  = 0; i < scanResults.length; i++) {
            mNetworkScanResults[i] = (ScanResponse) scanResults[i];
        }
    }

    /******************** Aiming stuff **********************/
    private void startAntennaAim() {
        // The reply is an ACK frame whose byte 2 echoes this command's opcode; parseAckResponse
        // checks for it.
        sendCommand(new AntennaCommands.MoveToSelectedNetworkCommand(mTargetNetwork.getAngle(), mTargetNetwork.getChannel(), mTargetNetwork.getSsid()));
        mIsAiming = true;
    }

    private void showCompleteUi() {
        // Get connectivity bar GUI elements
        RelativeLayout signalInfoView = findViewById(R.id.signal_info_header_bar);
        signalInfoView = signalInfoView.findViewById(R.id.signal_info_view);
        final TextView headerSsidTextView = signalInfoView.findViewById(R.id.ssid_text_view);
        final ImageView headerRssiImageView = signalInfoView.findViewById(R.id.rssi_imageview);

        // Called from the Bluetooth callback, so view updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Update important GUI elements
                headerRssiImageView.setImageDrawable(imageForSignalStrength(mTargetNetwork.getRssi()));
                headerSsidTextView.setText(mAccessPointName); // Set SSID in header
                getActionBar().setTitle("Antenna Paired");
                mTitleTextView.setText(mAccessPointName + " found");  // Set title to found network
                mCancelOrDoneButton.setText("Done"); // Change cancel button to "Done"
                mIconView.setImageResource(R.drawable.ic_done);
                mIconView.setColorFilter(getResources().getColor(R.color.checkmarkGreen), PorterDuff.Mode.SRC_IN);
            }
        });
    }

    /******************** Bluetooth communication **********************/
    private synchronized void sendCommand(Command command) {
        // Synchronized so callers on different threads enqueue one at a time. Replies arrive
        // through mCallback.
        mDispatcher.add(new BluetoothSerialOperation(this.mDevice, KingBleConstants.TRANSPORT_SERVICE_UUID, KingBleConstants.WRITE_CHARACTERISTIC_UUID, mCallback, command.getData()));
    }

    /******************** Bluetooth receive callback **********************/
    private BluetoothSerialOperationCallback mCallback = new BluetoothSerialOperationCallback() {

        @Override
        public void onDisconnect() {
            Log.e(TAG, "Disconnected in the middle of network scan");
            // Check for bad state (i.e. if activity hasn't been closed)
            if (isFinishing()) {
                return;
            }
            // Show alert to user that the extender disconnected
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog alert = new AlertDialog.Builder(SignalAcquisitionActivity.this)
                        .setTitle(R.string.extender_disconnected_title)
                        .setMessage(R.string.extender_disconnected_message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Navigate to  home screen (MainActivity) with new intent
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                            }
                        })
                        .show();
                }
            });
        }

        // Messages received from extender
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            // Get characteristic data
            final byte[] data = characteristic.getValue();

            // data[0] is read below, so empty notifications must stop here.
            if (data == null || data.length <= 0) {
                // Nothing here...
                return;
            }

            // Hex dump for the log only, e.g. bytes 0x01 0xA0 become "01 A0 ".
            final StringBuilder delimitedStringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                delimitedStringBuilder.append(String.format("%02X ", byteChar));
            }

            final String output = new String(data) + "\n" + delimitedStringBuilder.toString();
            Log.i(TAG, "Received data of size: " + data.length + " content: " + output);

            // Determine what kind of response we got
            if (data[0] == KingBleConstants.CommandOpcode.ACKNOWLEDGEMENT.getRaw()) {
                parseAckResponse(data);
            }
        }
    };

    /******************** Helper functions **********************/
    private Drawable imageForSignalStrength(int signalStrength) {
        // Only continue if mNetworkScanResults exist
        if (mNetworkScanResults == null || mNetworkScanResults.length == 0) {
            return getDrawable(R.drawable.ic_signal_wifi_0_bar);
        }

        // Rank is relative to the scan list. Example: max -40, min -90, range 50; signal -65 gives
        // 25/50*100 = 50, so 2 bars. Above the max gives over 100, which returns 0 bars; below the
        // min gives a negative value, which returns 1 bar.
        int maxStrength = mNetworkScanResults[0].getRssi();
        int minStrength = mNetworkScanResults[mNetworkScanResults.length - 1].getRssi();
        float range = maxStrength - minStrength;

        float signalAboveMinimum = signalStrength - minStrength; // Shift to 0
        int relativeStrength = (int) Math.ceil(signalAboveMinimum / range * 100);

        if (relativeStrength <= 25) {
            return getDrawable(R.drawable.ic_signal_wifi_1_bar);
        } else if (relativeStrength <= 50) {
            return getDrawable(R.drawable.ic_signal_wifi_2_bar);
        } else if (relativeStrength <= 75) {
            return getDrawable(R.drawable.ic_signal_wifi_3_bar);
        } else if (relativeStrength <= 100) {
            return getDrawable(R.drawable.ic_signal_wifi_4_bar);
        }
        return getDrawable(R.drawable.ic_signal_wifi_0_bar);
    }

    /**
     * Byte 2 holds the acknowledged opcode, so an ACK frame must be at least 3 bytes long.
     */
    private void parseAckResponse(byte[] data) {
        if (data[2] == KingBleConstants.CommandOpcode.MOVE_TO_SELECTED_NETWORK.getRaw()) {
            // Finished moving to selected network (=accessPoint's network)
            Log.i(TAG, "Aim complete");
            mIsAiming = false;
            mIsAimed  = true;
            showCompleteUi();
        }
    }
}
