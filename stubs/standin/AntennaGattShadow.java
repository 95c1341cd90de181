package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the radio link of a GATT connection (registered in robolectric.properties): it
 * hands every write that the app makes on a connection to the antenna stand-in at the other end,
 * in the order the app makes them, then lets Robolectric complete the write as before.
 */
@Implements(BluetoothGatt.class)
public class AntennaGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    /** The antenna at the other end of this connection, set when it accepts the connection. */
    AntennaStandIn antenna;

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Delivered before the write completes: the completion callback may start the next write.
        if (antenna != null) antenna.received(realGatt, characteristic.getUuid(), characteristic.getValue());
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (antenna != null) antenna.descriptorWritten(realGatt, descriptor.getUuid(), descriptor.getValue());
        return super.writeDescriptor(descriptor);
    }
}
