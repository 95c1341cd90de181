package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Shown once the antenna has been paired.
 */
public class AntennaConnectedActivity extends Activity {

    private static final String TAG = AntennaConnectedActivity.class.getSimpleName();

    // /////////////////////////////////////////////////////////////////////////
    // Activity lifecycle overrides
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antenna_connected);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("Antenna Paired");
    }

    /**
     * Going back from this screen continues with the on-boarding process.
     */
    @Override
    public void onBackPressed() {
        // Back does not return to earlier pairing screens; it takes the same path as the proceed
        // button.
        startOnboarding();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Click handler for the proceed button in the layout.
     *
     */
    public void proceed(View view) {
        startOnboarding();
    }

    /**
     * Clear the activity stack and start the on-boarding process for the user.
     */
    public void startOnboarding() {
        Log.w(TAG, "Starting on-boarding process!");
        Intent intent = new Intent(this, MainActivity.class);
        // Forwards whatever device extra this screen was started with; if none was supplied, null
        // is forwarded to MainActivity.
        BluetoothDevice device = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(MainActivity.SHOULD_SCAN_IMMEDIATELY, true);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, so back
        // from on-boarding does not return to the pairing screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
