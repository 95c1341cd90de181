/*
 * Shows the static help layout and sets the action bar title to Help; it holds no state and reacts
 * to no input.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plain help screen, opened from MainActivity's menu.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("Help");
    }
}
