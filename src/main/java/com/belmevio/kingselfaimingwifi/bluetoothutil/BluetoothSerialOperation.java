/*
 * Describes one Bluetooth LE GATT request (connect, or read or write of a characteristic or
 * descriptor) and performs it on demand. executeOperation maps the stored type to the matching
 * platform call. The package-level on* hooks are later handed the GATT results and forward each
 * one to the BluetoothSerialOperationCallback only when it belongs to this operation's type.
 * Completed reads and writes then also report onSuccess, while disconnects, GATT errors and
 * characteristic changes pass through for any type. Device, UUIDs and payload are fixed at
 * construction; only the timeout can change later.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class BluetoothSerialOperation {
    private final BluetoothSerialOperationCallback mCallback;
    private final BluetoothDevice mDevice;
    private final UUID mService;
    private final UUID mCharacteristic;
    /**
     * Null for characteristic operations; only readDescriptor and writeDescriptor look it up.
     */
    private final UUID mDescriptor;
    public final BluetoothOperationType operationType;
    /**
     * Sent only by the two write types; writeCharacteristic reads its length, so a characteristic
     * write needs a non-null array.
     */
    private final byte[] mPayload;
    /**
     * Stored and returned only; nothing in this class waits on it or enforces it.
     */
    private int mTimeout = 20000; // default to 20s

    private final static String TAG = BluetoothSerialOperation.class.getSimpleName();

    // MARK: - Classes and Enums

    public enum BluetoothOperationType {
        SIMPLE_CONNECT,
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_DESCRIPTOR
    }

    /**
     * Helper constructor to create write operation.
     */
    public BluetoothSerialOperation(BluetoothDevice device, UUID service, UUID characteristic,
                             BluetoothSerialOperationCallback callback, byte[] payload) {
        // The descriptor is left null, so this form serves characteristic writes only.
        this.operationType = BluetoothOperationType.WRITE_CHARACTERISTIC;
        this.mCallback = callback;
        this.mDevice = device;
        this.mService = service;
        this.mCharacteristic = characteristic;
        this.mDescriptor = null;
        this.mPayload = payload;
    }

    public BluetoothSerialOperation(BluetoothOperationType type, BluetoothDevice device,
                                     UUID service, UUID characteristic, UUID descriptor,
                                     BluetoothSerialOperationCallback callback, byte[] payload) {
        // The type must fit the other arguments: descriptor types need a descriptor UUID and write
        // types need a payload, since nothing here checks this.
        this.operationType = type;
        this.mCallback = callback;
        this.mDevice = device;
        this.mService = service;
        this.mCharacteristic = characteristic;
        this.mDescriptor = descriptor;
        this.mPayload = payload;
    }

    // MARK: - Getters & Setters

    BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    int getTimeout() {
        return mTimeout;
    }

    // MARK: - Instance Methods

    public void executeOperation(BluetoothGatt gatt, Context context, BluetoothGattCallback btGattCallback) {
        switch (operationType) {
            case READ_CHARACTERISTIC:
                readCharacteristic(gatt);
                break;
            case WRITE_CHARACTERISTIC:
                writeCharacteristic(gatt);
                break;
            case READ_DESCRIPTOR:
                readDescriptor(gatt);
                break;
            case WRITE_DESCRIPTOR:
                writeDescriptor(gatt);
                break;
            // The only branch that ignores gatt, so gatt may be null for it; every other branch
            // ignores context and btGattCallback instead.
            case SIMPLE_CONNECT:
                System.out.println("about to connect!!!");
               connectToDevice(context, btGattCallback);
                break;
            default:
                break;
        }
    }

    void onConnect() {
        // Connect and discovery events matter only to SIMPLE_CONNECT, so any other operation drops
        // them and the same event can be offered to it without a type check.
        if (operationType != BluetoothOperationType.SIMPLE_CONNECT) return;
        mCallback.onConnect(mDevice);
    }

    void onDisconnect() {
        // Not filtered by type, so whichever operation receives a disconnect reports it.
        mCallback.onDisconnect();
    }

    void onGattError() {
        mCallback.onGattError();
    }

    void onServicesDiscovered(BluetoothGatt gatt) {
        if (operationType != BluetoothOperationType.SIMPLE_CONNECT) return;
        mCallback.onServicesDiscovered(gatt);
    }

    void onDescriptorRead(BluetoothGattDescriptor descriptor) {
        if (operationType != BluetoothOperationType.READ_DESCRIPTOR) return;
        // The value is handed over before onSuccess, so the callback already has the data when it
        // sees completion.
        mCallback.onDescriptorRead(descriptor);
        notifyWithStatus(true);
    }

    void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (operationType != BluetoothOperationType.WRITE_DESCRIPTOR) return;
        mCallback.onDescriptorWrite(descriptor);
        notifyWithStatus(true);
    }

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if (operationType != BluetoothOperationType.READ_CHARACTERISTIC) return;
        mCallback.onCharacteristicRead(characteristic);
        notifyWithStatus(true);
    }

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        if (operationType != BluetoothOperationType.WRITE_CHARACTERISTIC) return;
        mCallback.onCharacteristicWrite(characteristic);
        notifyWithStatus(true);
    }

    void onCharacteristicChange(BluetoothGattCharacteristic characteristic) {
        // Unsolicited notifications are forwarded whatever this operation's type is, and without a
        // following onSuccess.
        mCallback.onCharacteristicChanged(characteristic);
    }

    private void notifyWithStatus(Boolean success) {
        // Skips both outcomes when no callback was supplied.
        if(mCallback == null) return;
        if(success) {
            mCallback.onSuccess();
        } else {
            mCallback.onFailure();
        }

    }

    // MARK: - Private Methods

    private void connectToDevice(Context context, BluetoothGattCallback callback) {
        Log.i(TAG, "Connecting to " + mDevice.getAddress());
        // autoConnect is false, so this is a direct attempt; the returned BluetoothGatt is not
        // kept, so later operations need one obtained elsewhere, such as from the GATT callback.
        mDevice.connectGatt(context, false, callback);
    }

    private void writeCharacteristic(BluetoothGatt gatt) {
        Log.i(TAG, "Writing to " + mCharacteristic);
        if (mPayload.length > 0) {
            StringBuilder sb = new StringBuilder(mPayload.length);
            for (byte b : mPayload) {
                // Builds a hex dump such as "1C 04 " for the bytes 0x1C, 0x04, logged after the
                // payload read as text.
                sb.append(String.format("%02X ", b));
            }
            String logMessage = new String(mPayload) + "\n" + sb.toString();
            Log.v(TAG, "Queuing characteristic write with data: " + logMessage);
        }
        // getService returns null until services have been discovered on this connection, and the
        // next line would then throw.
        BluetoothGattService service = gatt.getService(mService);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(mCharacteristic);
        // The value must be set on the characteristic first, because writeCharacteristic sends
        // what the object holds.
        characteristic.setValue(mPayload);
        gatt.writeCharacteristic(characteristic);
    }

    private void readCharacteristic(BluetoothGatt gatt) {
        Log.i(TAG, "Reading from " + mCharacteristic);
        BluetoothGattService service = gatt.getService(mService);
        // Only starts the read; the value arrives later through onCharacteristicRead.
        gatt.readCharacteristic(service.getCharacteristic(mCharacteristic));
    }

    private void readDescriptor(BluetoothGatt gatt) {
        Log.i(TAG, "Reading from " + mDescriptor);
        BluetoothGattService service = gatt.getService(mService);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(mCharacteristic);
        // Requires mDescriptor to name a descriptor of this characteristic; otherwise descriptor
        // is null and the read is handed null.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mDescriptor);
        gatt.readDescriptor(descriptor);
    }

    private void writeDescriptor(BluetoothGatt gatt) {
        Log.i(TAG, "Writing to " + mDescriptor);
        BluetoothGattService service = gatt.getService(mService);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(mCharacteristic);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mDescriptor);
        descriptor.setValue(mPayload);
        gatt.writeDescriptor(descriptor);
    }
}
