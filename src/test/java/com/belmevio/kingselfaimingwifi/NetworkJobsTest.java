/*
 * Covers the network scan, its result list and the aiming screen. Each is reached either from
 * connectedHome through real clicks or by starting the screen directly with a fixed result set.
 * RESULTS is a fixed four-network scan passed under SCAN_RESULTS. In the live cases, the networks
 * added to the antenna, a jammed motor and link drops decide what the screens see. The timeout
 * case moves the looper clock with idleFor to hit the 15-second limit exactly.
 */
package com.belmevio.kingselfaimingwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.ScanResponse;

import org.junit.Test;

import java.util.Arrays;

/** Scanning for networks, choosing one and aiming the antenna at it. */
public class NetworkJobsTest extends AppTestBase {

    /**
     * Sorted by RSSI from -40 to -80, so rows 0, 1 and 3 are expected to show 4, 3 and 1 bars; two
     * SSIDs contain home in different case for the filter test.
     */
    private static final ScanResponse[] RESULTS = {
            new ScanResponse(-40, 90, 6, "Home"),
            new ScanResponse(-55, 180, 1, "Office"),
            new ScanResponse(-70, 270, 11, "home-guest"),
            new ScanResponse(-80, 0, 6, "Cafe")};

    /**
     * The extras a result or aiming screen needs: the antenna device and the fixed scan.
     */
    private Intent withResults() {
        return new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, antenna.device)
                .putExtra(NetworkScanActivity.SCAN_RESULTS, RESULTS);
    }

    /**
     * Identifies the bars icon by the drawable resource it was created from.
     */
    private static int bars(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.signal_strength_imageview)).getDrawable()).getCreatedFromResId();
    }

    /**
     * No networks are added to the antenna here, so the scan finds none.
     */
    private NetworkScanActivity scanFromHome() throws Exception {
        click(connectedHome(2), "Scan");
        return (NetworkScanActivity) next();
    }

    @Test
    public void scanKeepsEachNetworksStrongestReadingAndListsThemStrongestFirst() throws Exception {
        MainActivity home = connectedHome(2);
        // Home appears twice (-70 and -50), plus a blank SSID and a -100 reading; since 3 networks
        // are expected, the blank and Far entries are dropped and Home keeps its -50 reading at
        // angle 90.
        antenna.addNetwork("Home", -70, 180, 6).addNetwork("Home", -50, 90, 6).addNetwork("Cafe", -60, 90, 6)
                .addNetwork(" ", -40, 270, 11).addNetwork("Far", -100, 270, 11).addNetwork("Office", -80, 0, 1);
        click(home, "Scan");
        NetworkScanActivity scan = (NetworkScanActivity) next();

        // After the three login opcodes at indexes 0 to 2, the scan sends exactly these two.
        assertEquals(Arrays.asList((byte) 0x10, (byte) 0x12),
                antenna.opcodesReceived().subList(3, antenna.opcodesReceived().size()));
        assertEquals("3 networks found", text(scan, R.id.devices_found_text_view));
        Intent results = nextIntent();
        assertEquals(NetworkScanResultActivity.class.getName(), results.getComponent().getClassName());
        Parcelable[] networks = results.getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS);
        assertEquals(3, networks.length);
        assertEquals("Home", ((ScanResponse) networks[0]).getSsid());
        assertEquals(-50, ((ScanResponse) networks[0]).getRssi());
        assertEquals(90, ((ScanResponse) networks[0]).getAngle());
        assertEquals("Cafe", ((ScanResponse) networks[1]).getSsid());
        assertEquals("Office", ((ScanResponse) networks[2]).getSsid());
        assertEquals(1, ((ScanResponse) networks[2]).getChannel());
        // The result list is ordered strongest first (Home -50, Cafe -60, Office -80), and the
        // scan screen finishes after handing it on.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanThatFindsNothingSaysSo() throws Exception {
        scanFromHome();
        // An empty scan shows this dialog and starts no result screen.
        assertEquals("No network found", dialogTitle());
        assertNull(nextIntent());
    }

    @Test
    public void scanWithoutAnyResponseIn15SecondsSaysTheAntennaIsDisconnected() throws Exception {
        MainActivity home = connectedHome(2);
        // With the motor jammed the antenna gives no response, so only the timeout can end the
        // scan.
        antenna.jamMotor();
        click(home, "Scan");
        next();
        // After 14 s there is no dialog; the 15th second brings the disconnected dialog, which
        // pins the timeout at 15 s.
        idleFor(14);
        assertNull(dialog());
        idleFor(1);
        assertEquals(app.getString(R.string.extender_disconnected_title), dialogTitle());
    }

    @Test
    public void cancellingAScanAsksToLetItComplete() throws Exception {
        NetworkScanActivity scan = scanFromHome();
        click(scan, "Cancel");
        assertEquals("Please allow scan to complete to see available networks.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void resultRowsShowBarsAndTheSearchFilterNarrowsThemBySsid() {
        connectedHome(2);
        NetworkScanResultActivity results = start(NetworkScanResultActivity.class, withResults());
        // The result screen opens with an instruction dialog that must be dismissed before the
        // list is checked.
        assertEquals("Select the internet you would like to use.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        ListView list = results.findViewById(R.id.networks_list_view);
        assertEquals("Home", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ssid_text)).getText());
        // -40 maps to 4 bars, -55 to 3 and -80 to 1; the -70 row is not checked.
        assertEquals(R.drawable.ic_signal_wifi_4_bar, bars(list.getAdapter().getView(0, null, list)));
        assertEquals(R.drawable.ic_signal_wifi_3_bar, bars(list.getAdapter().getView(1, null, list)));
        assertEquals(R.drawable.ic_signal_wifi_1_bar, bars(list.getAdapter().getView(3, null, list)));

        shadowOf(results).clickMenuItem(R.id.search_item);
        EditText filter = results.findViewById(R.id.filter_field);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // The filter ignores case: HOME keeps Home and home-guest, in their original order.
        filter.setText("HOME");
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("home-guest", ((ScanResponse) list.getAdapter().getItem(1)).getSsid());
        // An empty filter restores all four rows.
        filter.setText("");
        idle();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void tappingARowAimsAtThatNetwork() {
        connectedHome(2);
        NetworkScanResultActivity results = start(NetworkScanResultActivity.class, withResults());
        ListView list = results.findViewById(R.id.networks_list_view);
        // Row 1 is Office; the aiming intent carries it together with the full result set and the
        // device.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent aim = nextIntent();
        assertEquals(SignalAcquisitionActivity.class.getName(), aim.getComponent().getClassName());
        assertEquals("Office", ((ScanResponse) aim.getParcelableExtra(NetworkScanResultActivity.SELECTED_NETWORK)).getSsid());
        assertEquals(4, aim.getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS).length);
        assertEquals(antenna.device, aim.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void upReturnsToTheHomeScreenWithTheResults() throws Exception {
        connectedHome(2);
        NetworkScanResultActivity results = start(NetworkScanResultActivity.class, withResults());
        // The action bar's home item serves as Up.
        shadowOf(results).clickMenuItem(android.R.id.home);

        Activity home = next();
        assertTrue(home instanceof MainActivity);
        // Coming back with results turns Scan into Rescan, and Available networks passes the same
        // array on again.
        assertEquals("Rescan", text(home, R.id.network_scan_button));
        click(home, "Available networks");
        assertArrayEquals(RESULTS, nextIntent().getParcelableArrayExtra(NetworkScanActivity.SCAN_RESULTS));
    }

    @Test
    public void reconnectionBannerFollowsTheSavedAntenna() {
        connectedHome(2);
        NetworkScanResultActivity results = start(NetworkScanResultActivity.class, withResults());
        View banner = results.findViewById(R.id.network_selection_activity_reconnection_container);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // Powering the antenna off drops the link; this screen's banner follows the reconnection
        // state.
        antenna.powerOff();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        antenna.powerOn();
        press(DialogInterface.BUTTON_POSITIVE); // the home screen's Retry
        // Once the home screen's Retry succeeds, the banner hides again.
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void aimedNetworkIsFoundAndDoneShowsItOnTheHomeScreen() throws Exception {
        connectedHome(2);
        // RESULTS[0] aims at Home with angle 90 and channel 6, which the antenna records.
        SignalAcquisitionActivity aim = start(SignalAcquisitionActivity.class,
                withResults().putExtra(NetworkScanResultActivity.SELECTED_NETWORK, RESULTS[0]));

        assertEquals(90, antenna.aimedAngle());
        assertEquals(6, antenna.aimedChannel());
        assertEquals("Home", antenna.aimedSsid());
        assertEquals("Home found", text(aim, R.id.header_text_view));
        assertEquals(R.drawable.ic_done, shadowOf(((ImageView) aim.findViewById(R.id.icon_view)).getDrawable()).getCreatedFromResId());
        // Done returns to the home screen, which shows the aimed SSID and its -40 reading as 4
        // bars.
        click(aim, "Done");

        Activity home = next();
        assertTrue(home instanceof MainActivity);
        assertEquals("Home", text(home, R.id.ssid_text_view));
        assertEquals(R.drawable.ic_signal_wifi_4_bar,
                shadowOf(((ImageView) home.findViewById(R.id.rssi_imageview)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, home.findViewById(R.id.wifi_extender_setup_text_view).getVisibility());
    }

    @Test
    public void cancelBeforeTheAntennaIsAimedStopsItAndGoesBack() {
        connectedHome(2);
        antenna.jamMotor();
        // With the motor jammed the aim never completes, so the header stays on the locating text.
        SignalAcquisitionActivity aim = start(SignalAcquisitionActivity.class,
                withResults().putExtra(NetworkScanResultActivity.SELECTED_NETWORK, RESULTS[2]));
        assertEquals("Locating home-guest...", text(aim, R.id.header_text_view));

        click(aim, "Cancel");
        // The last opcode the antenna received must be 0x14, the one Cancel sends.
        assertEquals((byte) 0x14, (byte) antenna.opcodesReceived().get(antenna.opcodesReceived().size() - 1));
        assertTrue(aim.isFinishing());
    }

    @Test
    public void lostLinkWhileAimingSaysTheAntennaIsDisconnected() {
        connectedHome(2);
        antenna.jamMotor();
        start(SignalAcquisitionActivity.class, withResults().putExtra(NetworkScanResultActivity.SELECTED_NETWORK, RESULTS[0]));

        // Dropping the link while aiming must raise the same disconnected dialog as the scan
        // timeout.
        antenna.dropLink();
        idle();
        assertEquals(app.getString(R.string.extender_disconnected_title), dialogTitle());
    }
}
