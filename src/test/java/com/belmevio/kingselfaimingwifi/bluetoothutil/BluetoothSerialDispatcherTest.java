package com.belmevio.kingselfaimingwifi.bluetoothutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialOperation.BluetoothOperationType;
import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.FirmwareVersion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AntennaStandIn;

/** The serial queue, against the antenna stand-in, and what the dispatcher stores. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialDispatcherTest {

    private Context app;
    private BluetoothSerialDispatcher dispatcher;
    private AntennaStandIn antenna;
    /**
     * Ordered names of the callback's events. Write entries add the first byte of the written
     * value, so opcode 0x10 is recorded as "write 16" and 0x32 as "write 50".
     */
    private final List<String> events = new ArrayList<>();

    private final BluetoothSerialOperationCallback callback = new BluetoothSerialOperationCallback() {
        @Override public void onConnect(BluetoothDevice device) { events.add("connect"); }
        @Override public void onServicesDiscovered(BluetoothGatt gatt) { events.add("services"); }
        @Override public void onDescriptorWrite(BluetoothGattDescriptor d) { events.add("descriptorWrite"); }
        @Override public void onCharacteristicWrite(BluetoothGattCharacteristic c) { events.add("write " + c.getValue()[0]); }
        @Override public void onDisconnect() { events.add("disconnect"); }
        @Override public void onGattError() { events.add("error"); }
    };

    @Before
    public void newProcess() {
        // Resetting mInstance before getInstance gives each test its own dispatcher state instead
        // of one left over from an earlier test.
        ReflectionHelpers.setStaticField(BluetoothSerialDispatcher.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        dispatcher = BluetoothSerialDispatcher.getInstance(app);
        antenna = new AntennaStandIn("00:11:22:33:44:55", "00001", "1234", "SN000000001", 1, 2, 2, 1, 0, 0);
    }

    private void connect() {
        // A connect-only operation on the transport service, with no characteristic, descriptor or
        // value.
        dispatcher.add(new BluetoothSerialOperation(BluetoothOperationType.SIMPLE_CONNECT, antenna.device,
                KingBleConstants.TRANSPORT_SERVICE_UUID, null, null, callback, null));
    }

    private void write(int opcode) {
        // A two-byte frame of the opcode and a length of 2, the header-only form AntennaCommands
        // builds for commands with no payload.
        dispatcher.add(new BluetoothSerialOperation(antenna.device, KingBleConstants.TRANSPORT_SERVICE_UUID,
                KingBleConstants.WRITE_CHARACTERISTIC_UUID, callback, new byte[] {(byte) opcode, 2}));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedOperationsWaitForTheConnectionThenRunOneAfterTheOther() {
        connect();
        dispatcher.add(new BluetoothSerialOperation(BluetoothOperationType.WRITE_DESCRIPTOR, antenna.device,
                KingBleConstants.TRANSPORT_SERVICE_UUID, KingBleConstants.READ_CHARACTERISTIC_UUID,
                KingBleConstants.CLIENT_CHARACTERISTIC_CONFIG, callback, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
        write(0x10);
        write(0x32);
        // Adding the connect opens one GATT at once, but nothing reaches the antenna until the
        // looper runs.
        assertEquals(1, shadowOf(antenna.device).getBluetoothGatts().size());
        assertTrue(antenna.opcodesReceived().isEmpty());

        idle();
        // The order shows the queue at work: connect and service discovery, then the indication
        // descriptor, then each write in the order it was added.
        assertEquals(Arrays.asList("connect", "services", "descriptorWrite", "write 16", "write 50"), events);
        assertEquals(Arrays.asList((byte) 0x10, (byte) 0x32), antenna.opcodesReceived());
        assertTrue(antenna.indicationsOn());
    }

    @Test
    public void writesQueuedBeforeTheConnectionEachWaitForTheLastOnesResult() {
        // No connect is queued, yet the writes still run in order. No connect event appears
        // because write operations do not pass onConnect to their callback, as
        // BluetoothSerialOperationTest checks.
        write(0x10);
        write(0x32);
        idle();
        assertEquals(Arrays.asList("write 16", "write 50"), events);
    }

    @Test
    public void stopAllOperationsDropsWhatIsQueuedUntilTheNextAdd() {
        connect();
        write(0x10);
        // It is called before idle, so the connect already started still completes, but the queued
        // write is dropped.
        dispatcher.stopAllOperations();
        idle();
        assertEquals(Arrays.asList("connect", "services"), events);
        assertTrue(antenna.opcodesReceived().isEmpty());

        // A later add runs again, so the stop affects only what was queued at the time.
        write(0x32);
        idle();
        assertEquals(Collections.singletonList((byte) 0x32), antenna.opcodesReceived());
    }

    @Test
    public void gattErrorIsReportedAndTheNextOperationConnectsAgain() {
        antenna.powerOff();
        connect();
        write(0x10);
        idle();
        assertEquals(Collections.singletonList("error"), events);

        antenna.powerOn();
        write(0x32);
        idle();
        assertEquals(Collections.singletonList((byte) 0x32), antenna.opcodesReceived());
        // A second GATT shows that the write after the error opened a new connection.
        assertEquals(2, shadowOf(antenna.device).getBluetoothGatts().size());
    }

    @Test
    public void theSavedAntennasLinkChangesAreBroadcast() {
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.belmevio.kingselfaimingwifi.SAVED_DEVICE_CONNECTED_BROADCAST");
        filter.addAction("com.belmevio.kingselfaimingwifi.SAVED_DEVICE_DISCONNECTED_BROADCAST");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part between "SAVED_DEVICE_" and "_BROADCAST", so the list reads
                // CONNECTED and then DISCONNECTED.
                broadcasts.add(intent.getAction().replaceAll(".*SAVED_DEVICE_|_BROADCAST", ""));
            }
        }, filter);
        // Saving the device first makes its link changes those of the saved antenna; dropLink then
        // ends the connection from the antenna's side.
        dispatcher.saveDevice(antenna.device);
        connect();
        idle();
        antenna.dropLink();
        idle();

        assertEquals(Arrays.asList("CONNECTED", "DISCONNECTED"), broadcasts);
        assertEquals("disconnect", events.get(events.size() - 1));
    }

    @Test
    public void keepsThePairingAndTheAntennasDetailsAndForgetsThePairingTogether() {
        assertNull(dispatcher.getSavedDeviceAddress());
        assertFalse(dispatcher.deviceAuthenticated());
        assertTrue(dispatcher.onboardingRequired());
        // Defaults before anything is saved: "0.0.0" for the version and "N/A" for the serial
        // number.
        assertEquals("0.0.0", dispatcher.retrieveAntennaFirmwareInformation().getBleVersion());
        assertEquals("N/A", dispatcher.retrieveAntennaSerialNumber());

        // The first three numbers form the BLE version and the last three the Wi-Fi version, as
        // the asserts read "1.2.3" and "4.5.6".
        dispatcher.saveAntennaFirmwareInformation(new FirmwareVersion(1, 2, 3, 4, 5, 6));
        dispatcher.saveAntennaSerialNumber("SN000000001");
        dispatcher.saveDevice(antenna.device);
        dispatcher.setDeviceAuthenticationStatus(true);
        dispatcher.markOnboardingAsDone();
        assertEquals("1.2.3", dispatcher.retrieveAntennaFirmwareInformation().getBleVersion());
        assertEquals("4.5.6", dispatcher.retrieveAntennaFirmwareInformation().getWifiVersion());
        assertEquals("SN000000001", dispatcher.retrieveAntennaSerialNumber());
        // With a device saved, restore returns it and connects with the given callback, which
        // records connect and services once the looper runs.
        assertEquals(antenna.device, dispatcher.attemptRestoreDevice(callback));
        idle();
        BluetoothGatt gatt = dispatcher.getGattForDevice(antenna.device);
        assertEquals(Arrays.asList("connect", "services"), events);

        // Forgetting closes the saved antenna's GATT and clears the address, authentication and
        // onboarding together, so restore then returns null.
        dispatcher.forgetAllDevices();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(dispatcher.getGattForDevice(antenna.device));
        assertNull(dispatcher.getSavedDeviceAddress());
        assertFalse(dispatcher.deviceAuthenticated());
        assertTrue(dispatcher.onboardingRequired());
        assertNull(dispatcher.attemptRestoreDevice(callback));
    }
}
