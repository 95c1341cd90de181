/*
 * Checks that bleFirmwareUpdateRequired asks for the update only for BLE versions below 1.2.2,
 * comparing major, then minor, then build. The helper fixes the Wi-Fi version at 9.9.9, so only
 * the BLE version varies.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil.responses;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Against the bundled BLE firmware, 1.2.2. */
public class FirmwareVersionTest {

    private static boolean updateRequired(int major, int minor, int build) {
        return new FirmwareVersion(major, minor, build, 9, 9, 9).bleFirmwareUpdateRequired();
    }

    @Test
    public void olderBleVersionsNeedTheUpdateComparingMajorThenMinorThenBuild() {
        assertTrue(updateRequired(0, 9, 9));
        assertTrue(updateRequired(1, 1, 9));
        assertTrue(updateRequired(1, 2, 1));
        // A version equal to 1.2.2 needs no update. In 1.3.0 the higher minor outweighs its lower
        // build.
        assertFalse(updateRequired(1, 2, 2));
        assertFalse(updateRequired(1, 3, 0));
        assertFalse(updateRequired(2, 0, 0));
    }
}
