/*
 * One scan result holding rssi, angle, channel and SSID. It can be passed between Android
 * components as a Parcelable and sorted by rssi.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanResponse implements Parcelable, Comparable<ScanResponse> {

    private int rssi;
    private int angle;
    private String ssid;
    private int channel;

    public ScanResponse(int rssi, int angle, int channel, String ssid) {
        this.rssi = rssi;
        this.angle = angle;
        this.ssid = ssid;
        this.channel = channel;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getAngle() {
        return angle;
    }

    public int getChannel() {
        return channel;
    }

    @Override
    public int compareTo(ScanResponse scanResponse) {
        // Orders ascending by rssi, so -80 sorts before -40. Equal rssi returns 0 whatever the
        // SSID.
        return Integer.valueOf(rssi).compareTo(scanResponse.rssi);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (rssi, angle, ssid, channel).
     * Changing one order without the other would misread the parcel.
     */
    protected ScanResponse(Parcel in) {
        rssi = in.readInt();
        angle = in.readInt();
        ssid = in.readString();
        channel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rssi);
        dest.writeInt(angle);
        dest.writeString(ssid);
        dest.writeInt(channel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<ScanResponse> CREATOR = new Parcelable.Creator<ScanResponse>() {
        @Override
        public ScanResponse createFromParcel(Parcel in) {
            return new ScanResponse(in);
        }

        @Override
        public ScanResponse[] newArray(int size) {
            return new ScanResponse[size];
        }
    };
}
