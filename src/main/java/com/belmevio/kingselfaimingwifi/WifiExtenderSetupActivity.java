/*
 * Introduction screen for extender setup with a titled action bar. proceed opens
 * WifiExtenderCheckActivity and finishes this screen, so pressing back won't return to it.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class WifiExtenderSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_extender_setup);
        // Setup action bar
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("WiFiMax Setup");
    }

    public void proceed(View view) {
        startActivity(new Intent(this, WifiExtenderCheckActivity.class));
        finish();
    }

}
