/*
 * Shows scan results as a list and hands each tapped row's position to the hosting
 * DeviceSetupActivity, which does the connecting. The fragment keeps no device data of its own, so
 * the position has meaning only against the list adapter in use.
 */
package com.belmevio.kingselfaimingwifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * List view to display Bluetooth devices in range.
 *
 */
public class DeviceScanResultFragment extends ListFragment {

    private DeviceResultListListener mDeviceResultListListener;

    // /////////////////////////////////////////////////////////////////////////
    // Fragment lifecycle overrides
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment machinery. ListFragment expects
        // this layout to contain a ListView with the id android.R.id.list.
        return inflater.inflate(R.layout.fragment_device_scan_result, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a DeviceSetupActivity; any other activity makes this cast throw
        // ClassCastException when the fragment attaches.
        mDeviceResultListListener = (DeviceSetupActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mDeviceResultListListener.connectDevice(position);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public interface
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Callback interface to accept list item clicks
     *
     */
    interface DeviceResultListListener {
        /**
         * Receives the zero-based row index of the tapped list item.
         */
        void connectDevice(int position);
    }
}
