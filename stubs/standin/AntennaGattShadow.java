package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the radio link of a GATT connection (registered in robolectric.properties): it
 * hands every write that the app makes on a connection to the antenna stand-in at the other end,
 * in the order the app makes them, and has Robolectric complete the write later on the main
 * looper.
 */
@Implements(BluetoothGatt.class)
public class AntennaGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    /** The antenna at the other end of this connection, set when it accepts the connection. */
    AntennaStandIn antenna;

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The write response is posted first, so it arrives before anything the antenna posts in
        // answer, as over a radio link.
        new Handler(Looper.getMainLooper()).post(() -> super.writeCharacteristic(characteristic));
        if (antenna != null) antenna.received(realGatt, characteristic.getUuid(), characteristic.getValue());
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        new Handler(Looper.getMainLooper()).post(() -> super.writeDescriptor(descriptor));
        if (antenna != null) antenna.descriptorWritten(realGatt, descriptor.getUuid(), descriptor.getValue());
        return true;
    }
}
