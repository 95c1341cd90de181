/*
 * List adapter that shows each ScanResponse as its SSID with a Wi-Fi bars icon and filters the
 * rows by SSID substring. It keeps a private copy of the full list, so every filter pass searches
 * all networks and then publishes matches by clearing and refilling the adapter's own list. Signal
 * bars are scaled against the first and last entries of that full copy rather than against
 * absolute RSSI values.
 */
package com.belmevio.kingselfaimingwifi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.ScanResponse;

import java.util.ArrayList;
import java.util.List;

class NetworkSelectionListAdapter extends ArrayAdapter<ScanResponse> implements Filterable {

    private Context mContext;
    private List<ScanResponse> mAllResponses, mFilteredResponses;

    private Filter mFilter;

    public NetworkSelectionListAdapter(Context context, ArrayList<ScanResponse> responses) {
        super(context, R.layout.list_row_network_scan_result, responses);
        mContext = context;
        // Separate copies, so clear and add calls on the adapter's list leave the full list
        // intact.
        mAllResponses = new ArrayList<ScanResponse>(responses);
        mFilteredResponses = new ArrayList<ScanResponse>(responses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View customView = inflater.inflate(R.layout.list_row_network_scan_result, parent, false);
        ScanResponse result = getItem(position);

        TextView textView = customView.findViewById(R.id.ssid_text);
        ImageView imageView = customView.findViewById(R.id.signal_strength_imageview);

        textView.setText(result.getSsid());
        imageView.setImageDrawable(imageForSignalStrength(result.getRssi()));

        return customView;
    }

    // Scales the RSSI between the first and last entries of the full result list
    private Drawable imageForSignalStrength(int rssi) {
        // Treats the first entry as strongest and the last as weakest. Example: max -40, min -80
        // and rssi -60 give ceil(20/40*100) = 50, which is two bars. With one network, or equal
        // end values, 0/0 is NaN, which casts to 0 and gives one bar.
        final int max = mAllResponses.get(0).getRssi();
        final int min = mAllResponses.get(mAllResponses.size() - 1).getRssi();
        int percentage = (int) Math.ceil((((float) (rssi - min))/((float)(max - min)))*100);

        if (percentage <= 25 ) return mContext.getDrawable(R.drawable.ic_signal_wifi_1_bar);
        if (percentage <= 50 ) return mContext.getDrawable(R.drawable.ic_signal_wifi_2_bar);
        if (percentage <= 75 ) return mContext.getDrawable(R.drawable.ic_signal_wifi_3_bar);
        // Values above 100, from an RSSI outside the first-to-last range, fall through to the
        // zero-bar icon, while negative values show one bar.
        if (percentage <= 100) return mContext.getDrawable(R.drawable.ic_signal_wifi_4_bar);
        return mContext.getDrawable(R.drawable.ic_signal_wifi_0_bar);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every caller gets the same filter.
        if (mFilter != null) {
            return mFilter;
        }
        mFilter = new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults
                    filterResults) {
                // Replaces the adapter's contents with the matches while the full list stays in
                // mAllResponses.
                mFilteredResponses = (List<ScanResponse>)filterResults.values;
                notifyDataSetChanged();
                clear();
                for (ScanResponse responses: mFilteredResponses) add(responses);
                notifyDataSetInvalidated();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                Filter.FilterResults results = new Filter.FilterResults();
                List<ScanResponse> filteredResponses = new ArrayList<ScanResponse>();
                // Runs on the filter's worker thread; matching is a case-insensitive substring
                // test on the SSID, and matches keep the full list's order.
                if (charSequence.toString().isEmpty()) {
                    filteredResponses.addAll(mAllResponses);
                }
                else {
                    String filterPattern = charSequence.toString().toLowerCase();
                    for (ScanResponse scanResponse : mAllResponses) {
                        if (scanResponse.getSsid().toLowerCase().contains(filterPattern)) {
                            filteredResponses.add(scanResponse);
                        }
                    }
                }
                results.count = filteredResponses.size();
                results.values = filteredResponses;
                return results;
            }
        };
        return mFilter;
    }
}
