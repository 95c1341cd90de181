/*
 * Robolectric tests of ScanResponse: its ordering, expected to rank by RSSI alone, and its
 * Parcelable round trip through a real Parcel, which must keep RSSI, angle, channel and SSID.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil.responses;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanResponseTest {

    @Test
    public void sortsByRssiSoReverseOrderPutsTheStrongestFirst() {
        List<ScanResponse> responses = Arrays.asList(new ScanResponse(-70, 0, 1, "b"),
                new ScanResponse(-40, 0, 1, "a"), new ScanResponse(-90, 0, 1, "c"));
        // Natural order is ascending RSSI, so reverse order gives -40 (a), -70 (b), -90 (c).
        Collections.sort(responses, Collections.reverseOrder());
        assertEquals("a", responses.get(0).getSsid());
        assertEquals("c", responses.get(2).getSsid());
        // Equal RSSI compares as 0 even though angle, channel and SSID all differ.
        assertEquals(0, new ScanResponse(-50, 10, 1, "x").compareTo(new ScanResponse(-50, 20, 2, "y")));
    }

    @Test
    public void survivesParcellingWithEveryField() {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(new ScanResponse[] {new ScanResponse(-61, 275, 11, "Home")}, 0);
        // The position must be rewound to 0 before reading, or createTypedArray would start past
        // the written data.
        parcel.setDataPosition(0);
        ScanResponse copy = parcel.createTypedArray(ScanResponse.CREATOR)[0];
        assertEquals(-61, copy.getRssi());
        assertEquals(275, copy.getAngle());
        assertEquals(11, copy.getChannel());
        assertEquals("Home", copy.getSsid());
    }
}
