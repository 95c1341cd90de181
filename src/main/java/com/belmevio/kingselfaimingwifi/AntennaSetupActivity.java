/*
 * Shows the first setup screen with a titled action bar; the layout's proceed button opens
 * DeviceSetupActivity and closes this screen.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Handles the antenna setup procedure
 */
public class AntennaSetupActivity extends Activity {

    // /////////////////////////////////////////////////////////////////////////
    // Activity lifecycle overrides
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antenna_setup);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("KING Falcon™ Setup");
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Click handler for the proceed button in the layout.
     *
     */
    public void proceed(View view) {
        Intent intent = new Intent(this, DeviceSetupActivity.class);
        startActivity(intent);
        // Finishing right after starting the next screen takes this one off the back stack, so
        // pressing Back in device setup does not return here.
        finish();
    }
}
