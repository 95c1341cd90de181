package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;

/**
 * The launcher, also started to restart the app. With a saved antenna it opens MainActivity,
 * which reconnects to that antenna by itself; with none it starts the setup.
 */
public class LaunchScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BluetoothSerialDispatcher.getInstance(this).getSavedDeviceAddress() != null) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, WifiExtenderSetupActivity.class));
        }
        // Finishing keeps back navigation from returning to this screen.
        finish();
    }
}
