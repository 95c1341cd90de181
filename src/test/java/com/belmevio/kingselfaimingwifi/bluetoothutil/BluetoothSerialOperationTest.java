/*
 * Checks how a BluetoothSerialOperation routes GATT events to its callback according to its type.
 * eventsPassedOn builds an operation of one type with null for everything except a recording
 * callback. It fires every event once in a fixed order and returns what reached the callback, and
 * the test compares that list for each type.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation.BluetoothOperationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GATT events reach an operation's callback only where they belong to its type. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialOperationTest {

    /**
     * Null device and UUIDs are enough here because only the routing of events is exercised, not a
     * real GATT connection.
     */
    private static List<String> eventsPassedOn(BluetoothOperationType type) {
        final List<String> events = new ArrayList<>();
        BluetoothSerialOperation operation = new BluetoothSerialOperation(type, null, null, null, null,
                new BluetoothSerialOperationCallback() {
                    @Override public void onConnect(BluetoothDevice device) { events.add("connect"); }
                    @Override public void onServicesDiscovered(BluetoothGatt gatt) { events.add("services"); }
                    @Override public void onCharacteristicRead(BluetoothGattCharacteristic c) { events.add("read"); }
                    @Override public void onCharacteristicWrite(BluetoothGattCharacteristic c) { events.add("write"); }
                    @Override public void onDescriptorRead(BluetoothGattDescriptor d) { events.add("descriptorRead"); }
                    @Override public void onDescriptorWrite(BluetoothGattDescriptor d) { events.add("descriptorWrite"); }
                    @Override public void onCharacteristicChanged(BluetoothGattCharacteristic c) { events.add("changed"); }
                    @Override public void onDisconnect() { events.add("disconnect"); }
                    @Override public void onGattError() { events.add("error"); }
                    // The test never calls onSuccess itself, so each "success" in the expected
                    // lists is raised by the operation, after its own event and before the change
                    // event.
                    @Override public void onSuccess() { events.add("success"); }
                }, null);
        operation.onConnect();
        operation.onServicesDiscovered(null);
        operation.onCharacteristicRead(null);
        operation.onCharacteristicWrite(null);
        operation.onDescriptorRead(null);
        operation.onDescriptorWrite(null);
        operation.onCharacteristicChange(null);
        operation.onDisconnect();
        operation.onGattError();
        return events;
    }

    @Test
    public void eachTypeGetsItsOwnEventsAndEveryTypeGetsDisconnectsErrorsAndIndications() {
        // Connect-only operations pass on connect and service discovery and report no success.
        // Each read or write type passes only its own event, followed by success. Every type
        // passes on characteristic changes, disconnects and errors.
        assertEquals(Arrays.asList("connect", "services", "changed", "disconnect", "error"),
                eventsPassedOn(BluetoothOperationType.SIMPLE_CONNECT));
        assertEquals(Arrays.asList("read", "success", "changed", "disconnect", "error"),
                eventsPassedOn(BluetoothOperationType.READ_CHARACTERISTIC));
        assertEquals(Arrays.asList("write", "success", "changed", "disconnect", "error"),
                eventsPassedOn(BluetoothOperationType.WRITE_CHARACTERISTIC));
        assertEquals(Arrays.asList("descriptorRead", "success", "changed", "disconnect", "error"),
                eventsPassedOn(BluetoothOperationType.READ_DESCRIPTOR));
        assertEquals(Arrays.asList("descriptorWrite", "success", "changed", "disconnect", "error"),
                eventsPassedOn(BluetoothOperationType.WRITE_DESCRIPTOR));
    }
}
