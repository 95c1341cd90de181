package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the self-aiming antenna, a BLE peripheral that can't be had here. It plays the
 * device on Robolectric's Bluetooth shadows: it advertises its 8-character name (KSA... in
 * transport mode, OTA... in DFU mode) to a running scan, accepts connections and offers the
 * transport service or, in DFU mode, the OTA service, and answers each command the app writes with
 * the frames of its protocol, computed from its own state (PIN, firmware version, serial number,
 * the networks around it). Answers are indications, so they need the 0x2902 descriptor written,
 * and they arrive later on the main looper, as over a radio link. Transition To OTA reboots it into
 * DFU mode, which drops the link; the OTA writes are collected, and the finish command reboots it
 * into transport mode. The placeholder image carries no version, so its version stays as it was.
 */
public class AntennaStandIn {

    private static class Network {
        final String ssid;
        final int rssi, angle, channel;

        Network(String ssid, int rssi, int angle, int channel) {
            this.ssid = ssid;
            this.rssi = rssi;
            this.angle = angle;
            this.channel = channel;
        }
    }

    public final BluetoothDevice device;
    private final String id;
    private final String serialNumber;
    private final int[] firmwareVersion;
    private final List<Network> networks = new ArrayList<>();
    private String pin;
    private boolean dfuMode;
    private boolean poweredOn = true;
    private boolean motorJammed;

    private BluetoothGatt link;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic indicated;

    private final List<Byte> opcodesReceived = new ArrayList<>();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int aimedAngle = -1, aimedChannel = -1;
    private String aimedSsid;

    /**
     * @param id              the five characters after the KSA or OTA prefix of its name
     * @param serialNumber    11 characters
     * @param firmwareVersion BLE major, minor and build, then Wi-Fi major, minor and build
     */
    public AntennaStandIn(String address, String id, String pin, String serialNumber, int... firmwareVersion) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.id = id;
        this.pin = pin;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    // MARK: - What the antenna's surroundings do to it

    /** A network that the antenna hears at this angle and channel. */
    public AntennaStandIn addNetwork(String ssid, int rssi, int angle, int channel) {
        networks.add(new Network(ssid, rssi, angle, channel));
        return this;
    }

    /** Sends one advertisement, with its name, to every scan that is running. */
    public void advertise(int rssi) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (!poweredOn || scanner == null) return;
        byte[] name = name().getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // Complete Local Name
        System.arraycopy(name, 0, record, 2, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Starts it in DFU mode, as after an interrupted update. */
    public void setDfuMode(boolean dfuMode) {
        this.dfuMode = dfuMode;
        shadowOf(device).setName(name());
    }

    public void powerOff() {
        poweredOn = false;
        dropLink();
    }

    public void powerOn() {
        poweredOn = true;
    }

    /** Its turntable stops turning: a Start Scan or a Move To Selected Network is never answered. */
    public void jamMotor() {
        motorJammed = true;
    }

    /** The link is lost, as when the antenna goes out of range. */
    public void dropLink() {
        BluetoothGatt gatt = link;
        link = null;
        indicated = null;
        if (gatt != null && !shadowOf(gatt).isClosed()) {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19 /* remote user terminated */,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    // MARK: - What it has been told

    public String name() {
        return (dfuMode ? KingBleConstants.OTA_NAME_PREFIX : KingBleConstants.CLIENT_NAME_PREFIX) + id;
    }

    public String pin() {
        return pin;
    }

    public boolean indicationsOn() {
        return indicated != null;
    }

    public List<Byte> opcodesReceived() {
        return opcodesReceived;
    }

    public byte[] receivedImage() {
        return image.toByteArray();
    }

    public int aimedAngle() {
        return aimedAngle;
    }

    public int aimedChannel() {
        return aimedChannel;
    }

    public String aimedSsid() {
        return aimedSsid;
    }

    // MARK: - The radio link

    private void accept(final BluetoothGatt gatt) {
        post(() -> {
            if (!poweredOn) {
                // Nothing answers: the phone's stack gives up with GATT_ERROR.
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            link = gatt;
            indicated = null;
            service = dfuMode ? otaService() : transportService(gatt);
            ((AntennaGattShadow) Shadow.extract(gatt)).antenna = this;
            shadowOf(gatt).addDiscoverableService(service);
            gatt.connect();
        });
    }

    private BluetoothGattService transportService(BluetoothGatt gatt) {
        BluetoothGattService transport = new BluetoothGattService(KingBleConstants.TRANSPORT_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        transport.addCharacteristic(new BluetoothGattCharacteristic(KingBleConstants.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(KingBleConstants.READ_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(KingBleConstants.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        transport.addCharacteristic(read);
        shadowOf(gatt).allowCharacteristicNotification(read);
        return transport;
    }

    private BluetoothGattService otaService() {
        BluetoothGattService ota = new BluetoothGattService(KingBleConstants.OTA_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(KingBleConstants.OTA_CONTROL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ota.addCharacteristic(new BluetoothGattCharacteristic(KingBleConstants.OTA_DATA_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return ota;
    }

    void descriptorWritten(BluetoothGatt gatt, UUID descriptor, byte[] value) {
        if (gatt != link || !KingBleConstants.CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor)) return;
        boolean on = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        indicated = on ? service.getCharacteristic(KingBleConstants.READ_CHARACTERISTIC_UUID) : null;
    }

    void received(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        if (gatt != link || value == null || value.length == 0) return;
        if (KingBleConstants.OTA_DATA_CHARACTERISTIC_UUID.equals(characteristic)) {
            image.write(value, 0, value.length);
        } else if (KingBleConstants.OTA_CONTROL_CHARACTERISTIC_UUID.equals(characteristic)) {
            if (value[0] == 0x00) image.reset(); // begin
            if (value[0] == 0x03) post(() -> reboot(false)); // finish: start the new image
        } else if (value.length >= 2 && (value[1] & 0xff) == value.length) {
            // The length byte counts the whole frame; frames that disagree with it are dropped.
            opcodesReceived.add(value[0]);
            execute(value[0], Arrays.copyOfRange(value, 2, value.length));
        }
    }

    private void execute(byte opcode, byte[] payload) {
        switch (opcode) {
            case 0x10: // Clear
            case 0x14: // Stop Scan
                acknowledge(opcode, true);
                break;
            case 0x12: // Start Scan: what it heard, then the acknowledgement that ends the scan
                if (motorJammed) break;
                sendScanResponses();
                acknowledge(opcode, true);
                break;
            case 0x18: // Move To Selected Network: angle (little-endian), channel in the high nibble, SSID
                aimedAngle = (payload[0] & 0xff) | (payload[1] & 0xff) << 8;
                aimedChannel = (payload[2] & 0xff) >> 4;
                aimedSsid = new String(payload, 3, payload.length - 3);
                if (!motorJammed) acknowledge(opcode, true);
                break;
            case 0x2E: // Set PIN: four digits
                String newPin = new String(payload);
                boolean valid = newPin.matches("[0-9]{4}");
                if (valid) pin = newPin;
                acknowledge(opcode, valid);
                break;
            case 0x30: // Enter PIN
                acknowledge(opcode, new String(payload).equals(pin));
                break;
            case 0x32: // Request Firmware Version
                byte[] version = new byte[firmwareVersion.length];
                for (int i = 0; i < version.length; i++) version[i] = (byte) firmwareVersion[i];
                respond(opcode, version);
                break;
            case 0x34: // Request Serial Number
                respond(opcode, serialNumber.getBytes());
                break;
            case 0x24: // Transition To OTA: reboot into the bootloader
                post(() -> reboot(true));
                break;
            default:
                break;
        }
    }

    private void reboot(boolean intoDfu) {
        dropLink();
        setDfuMode(intoDfu);
    }

    private void sendScanResponses() {
        // One scan response for each angle and channel at which networks were heard.
        Map<Integer, List<Network>> bearings = new LinkedHashMap<>();
        for (Network network : networks) {
            bearings.computeIfAbsent(network.angle << 4 | network.channel, k -> new ArrayList<>()).add(network);
        }
        for (List<Network> heard : bearings.values()) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x92);
            frame.write(0); // length, set below
            frame.write(heard.get(0).angle & 0xff);
            frame.write(heard.get(0).angle >> 8);
            frame.write(heard.get(0).channel << 4);
            frame.write(heard.size());
            for (Network network : heard) {
                byte[] ssid = network.ssid.getBytes();
                frame.write(ssid.length + 2);
                frame.write(network.rssi);
                frame.write(ssid, 0, ssid.length);
            }
            byte[] bytes = frame.toByteArray();
            bytes[1] = (byte) bytes.length;
            indicate(bytes);
        }
    }

    private void acknowledge(byte opcode, boolean success) {
        indicate((byte) 0x90, (byte) 4, opcode, (byte) (success ? 0x00 : 0x01));
    }

    private void respond(byte opcode, byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0x98;
        frame[1] = (byte) frame.length;
        frame[2] = opcode;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        indicate(frame);
    }

    private void indicate(final byte... frame) {
        final BluetoothGatt gatt = link;
        final BluetoothGattCharacteristic characteristic = indicated;
        if (characteristic == null) return; // indications are off: it has no way to answer
        post(() -> {
            if (gatt != link || shadowOf(gatt).isClosed()) return;
            characteristic.setValue(frame);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, frame);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
