/*
 * Holds a device's BLE and Wi-Fi firmware versions as separate major, minor and build integers and
 * formats each as a dotted string. It also decides whether the BLE firmware is older than the
 * shared APP_FIRMWARE_VERSION. The Wi-Fi parts are only stored, read and formatted, never
 * compared. Instances are immutable once constructed.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil.responses;

import static com.belmevio.kingselfaimingwifi.OtaUpdateActivity.APP_FIRMWARE_VERSION;

public class FirmwareVersion {

    private static final String TAG = "FirmwareVersion";

    private int bleMajorVersion;
    private int bleMinorVersion;
    private int bleBuildVersion;
    private int wifiMajorVersion;
    private int wifiMinorVersion;
    private int wifiBuildVersion;

    public FirmwareVersion(int bleMajorVersion, int bleMinorVersion, int bleBuildVersion,
                           int wifiMajorVersion, int wifiMinorVersion, int wifiBuildVersion) {

        this.bleMajorVersion = bleMajorVersion;
        this.bleMinorVersion = bleMinorVersion;
        this.bleBuildVersion = bleBuildVersion;
        this.wifiMajorVersion = wifiMajorVersion;
        this.wifiMinorVersion = wifiMinorVersion;
        this.wifiBuildVersion = wifiBuildVersion;
    }

    public String getBleVersion() {
        // Each part prints as a plain integer with no padding, so 1, 2 and 10 give "1.2.10".
        return String.format("%d.%d.%d", bleMajorVersion, bleMinorVersion, bleBuildVersion);
    }

    public String getWifiVersion() {
        return String.format("%d.%d.%d", wifiMajorVersion, wifiMinorVersion, wifiBuildVersion);
    }

    /**
     * Compares part by part: major decides first, minor only when the majors match, build only
     * when both match. For app 2.0.0 against device 1.9.9, the first check returns true. For app
     * 1.2.9 against device 1.3.0, the majors match, the minor is not greater and the minors
     * differ, so it returns false. Equal versions, or a newer device, fall through to false.
     */
    public boolean bleFirmwareUpdateRequired() {

        if (APP_FIRMWARE_VERSION.getBleMajorVersion() > this.getBleMajorVersion()) {
            return true;
        }

        if (APP_FIRMWARE_VERSION.getBleMajorVersion() == this.getBleMajorVersion() &&
                APP_FIRMWARE_VERSION.getBleMinorVersion() > this.getBleMinorVersion()) {
            return true;
        }

        if (APP_FIRMWARE_VERSION.getBleMajorVersion() == this.getBleMajorVersion() &&
                APP_FIRMWARE_VERSION.getBleMinorVersion() == this.getBleMinorVersion() &&
                APP_FIRMWARE_VERSION.getBleBuildVersion() > this.getBleBuildVersion()) {
            return true;
        }

        return false;
    }

    public int getBleMajorVersion() {
        return bleMajorVersion;
    }

    public int getBleMinorVersion() {
        return bleMinorVersion;
    }

    public int getBleBuildVersion() {
        return bleBuildVersion;
    }

    public int getWifiMajorVersion() {
        return wifiMajorVersion;
    }

    public int getWifiMinorVersion() {
        return wifiMinorVersion;
    }

    public int getWifiBuildVersion() {
        return wifiBuildVersion;
    }
}
