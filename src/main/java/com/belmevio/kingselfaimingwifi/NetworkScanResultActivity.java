/*
 * Lists the scanned networks passed in as a ScanResponse array, lets the user filter them by SSID
 * text and sends the chosen one to the signal acquisition screen. The array is unpacked once in
 * onCreate and the list adapter is built from a copy of it. The array itself is forwarded
 * unchanged, along with the Bluetooth device, on each navigation. While the screen is in the
 * foreground, a broadcast receiver shows or hides a reconnection banner in response to the saved
 * device's connect and disconnect broadcasts.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.ScanResponse;

import java.util.ArrayList;
import java.util.Arrays;

public class NetworkScanResultActivity extends Activity {
    private static final String TAG = NetworkScanResultActivity.class.getSimpleName();
    private BluetoothDevice mDevice;
    private RelativeLayout mReconnectionContainer;

    /**
     * Full, unfiltered results in the order received; later screens get this array whatever the
     * current filter is.
     */
    private ScanResponse[] mNetworkScanResults;
    private ListView mNetworkListView;
    private ArrayAdapter<ScanResponse> mArrayAdapter;
    private EditText mFilterField;

    static final String SELECTED_NETWORK = "NetworkSelectionActivitySelectedNetwork";

    /**
     * A disconnect broadcast reveals the banner and a connect broadcast hides it; INVISIBLE keeps
     * the banner's space in the layout.
     */
    private BroadcastReceiver mConnectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MainActivity.SAVED_DEVICE_DISCONNECTED_BROADCAST)) {
                mReconnectionContainer.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equals(MainActivity.SAVED_DEVICE_CONNECTED_BROADCAST)) {
                mReconnectionContainer.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_selection);

        mDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        mReconnectionContainer = findViewById(R.id.network_selection_activity_reconnection_container);

        // Results must be parsed before setupListView, which builds the adapter from
        // mNetworkScanResults.
        parseResults();
        setupActionBar();
        setupListView();
        setupFilterField();
        showDirections();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.SAVED_DEVICE_DISCONNECTED_BROADCAST);
        filter.addAction(MainActivity.SAVED_DEVICE_CONNECTED_BROADCAST);
        // Registered only while resumed; onPause must unregister this same instance, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mConnectionStatusReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mConnectionStatusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // go back to MainActivity
                Intent intent = new Intent(this, MainActivity.class);
                // Up navigation starts MainActivity with the full results and the device instead
                // of finishing this screen.
                intent.putExtra(NetworkScanActivity.SCAN_RESULTS, mNetworkScanResults);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
                startActivity(intent);
                return true;

            case R.id.search_item:
                // The search item only reveals the filter field and the keyboard; filtering
                // happens as the text changes.
                performFilter();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_network_selection_search, menu);
        return true;
    }

    private void parseResults() {
        Parcelable[] parcelableArray = getIntent().getParcelableArrayExtra(
                NetworkScanActivity.SCAN_RESULTS);
        // Expects the results extra in the launching intent; each element is cast back to
        // ScanResponse.
        mNetworkScanResults = new ScanResponse[parcelableArray.length];
        for (int i = 0; i < parcelableArray.length; i++) {
            mNetworkScanResults[i] = (ScanResponse) parcelableArray[i];
        }
    }

    private void setupActionBar() {
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle("Network Scan Results");
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupListView() {
        // The adapter gets its own ArrayList because filtering clears and refills the adapter's
        // list, which a fixed-size Arrays.asList view would reject, and the result array must stay
        // untouched.
        mArrayAdapter = new NetworkSelectionListAdapter(
                this, new ArrayList<>(Arrays.asList(mNetworkScanResults)));
        mNetworkListView = findViewById(R.id.networks_list_view);
        mNetworkListView.setAdapter(mArrayAdapter);
        mNetworkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads from the adapter rather than the array, so the position maps into the
                // filtered list on screen.
                ScanResponse scanResponse = mArrayAdapter.getItem(i);
                Intent intent = new Intent(getBaseContext(), SignalAcquisitionActivity.class);
                intent.putExtra(SELECTED_NETWORK, scanResponse);
                intent.putExtra(NetworkScanActivity.SCAN_RESULTS, mNetworkScanResults);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);

                startActivity(intent);
            }
        });
    }

    private void setupFilterField() {
        mFilterField = findViewById(R.id.filter_field);
        mFilterField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // The search key hides the keyboard and, when a view has focus, the field too; the
                // filter text stays, so the filtered list remains.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        mFilterField.setVisibility(View.GONE);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        mFilterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Each keystroke refilters from the adapter's full list, and an empty query brings
                // back every network.
                mArrayAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    private void showDirections() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(
                        NetworkScanResultActivity.this)
                        .setMessage("Select the internet you would like to use.")
                        .setPositiveButton(
                                "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        d.dismiss();
                                    }
                                })
                        .show();
            }
        });
    }

    private void performFilter() {
        // The field is shown and focused first, since showSoftInput targets the focused view;
        // SHOW_IMPLICIT lets the system decline to show the keyboard.
        mFilterField.setVisibility(View.VISIBLE);
        mFilterField.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mFilterField, InputMethodManager.SHOW_IMPLICIT);
    }
}
