/*
 * Receives the outcomes of a BluetoothSerialOperation; every hook has an empty body, so a subclass
 * overrides only the events it needs.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract  class BluetoothSerialOperationCallback {
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {}
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {}
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {}
    public void onConnect(BluetoothDevice device) {}
    public void onServicesDiscovered(BluetoothGatt gatt){}
    public void onGattError(){}
    public void onDisconnect() {};
    public void onDescriptorRead(BluetoothGattDescriptor descriptor) {}
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {}
    /**
     * Called right after the matching read or write hook, never for connect or service discovery.
     */
    public void onSuccess() {}
    public void onFailure() {}
}
