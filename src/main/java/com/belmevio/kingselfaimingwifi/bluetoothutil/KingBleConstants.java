/*
 * Collects the fixed values shared by the BLE code: device name prefixes, the GATT UUIDs of the
 * command transport and OTA services, and enums pairing each protocol value with the raw number
 * placed on the wire. Each enum keeps that number in raw and exposes it through getRaw. The
 * command classes read opcodes from CommandOpcode and channel masks from Channel.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil;

import java.util.UUID;

/**
 * Relevant UUID and prefix values used for General BLE SDK connectivity.
 */
public class KingBleConstants {
    /** General constants */
    public static final String CLIENT_NAME_PREFIX = "KSA";
    public static final String OTA_NAME_PREFIX = "OTA";
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor (0x2902 on the
     * Bluetooth base UUID); writing to it is how a client turns on notifications or indications
     * for a characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Transport UUIDs */
    public static final UUID TRANSPORT_SERVICE_UUID =
            UUID.fromString("5ccb7201-404b-4200-83c6-e90f4bb26de5");

    public static final UUID WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("258567a0-e386-4a55-be57-85324fdb21ec");

    public static final UUID READ_CHARACTERISTIC_UUID =
            UUID.fromString("38b3a6a6-7cc6-456c-af5c-69a46772d903");

    /** OTA UUIDs */
    public static final UUID OTA_SERVICE_UUID =
            UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");

    public static final UUID OTA_CONTROL_CHARACTERISTIC_UUID =
            UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");

    public static final UUID OTA_DATA_CHARACTERISTIC_UUID =
            UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    /**
     * Supplies the first byte of every command header. ACKNOWLEDGEMENT through GENERIC_RESPONSE
     * have the top bit (0x80) set, unlike the others, and as Java bytes they are negative, e.g.
     * 0x90 is -112, so compare them as bytes or mask with 0xFF.
     */
    public enum CommandOpcode {
        NONE((byte)0x00),
        CLEAR((byte)0x10),
        START_SCAN((byte)0x12),
        STOP_SCAN((byte)0x14),
        CONTINUE_SCAN((byte)0x16),
        MOVE_TO_SELECTED_NETWORK((byte)0x18),
        MOTOR_CONTROL_GO_HOME((byte)0x1A),
        MOTOR_CONTROL_STEP((byte)0x1C),
        SET_CONFIGURATION((byte)0x1E),
        GET_CONFIGURATION((byte)0x1F),
        REQUEST_STATUS((byte)0x20),
        REQUEST_ERROR_CODES((byte)0x22),
        CLEAR_ERROR_CODES((byte)0x23),
        TRANSITION_TO_OTA_MODE((byte)0x24),
        RESET((byte)0x26),
        DISCONNECT((byte)0x28),
        UPDATE_DEVICE_NAME((byte)0x2A),
        PROTOCOL_VERSION((byte)0x2C),
        SET_PIN((byte)0x2E),
        ENTER_PIN((byte)0x30),
        REQUEST_FIRMWARE_VERSION((byte)0x32),
        REQUEST_SERIAL_NUMBER((byte)0x34),
        ACKNOWLEDGEMENT((byte)0x90),
        SCAN_RESPONSE((byte)0x92),
        STATUS_RESPONSE((byte)0x94),
        ERROR_CODE_RESPONSE((byte)0x96),
        GENERIC_RESPONSE((byte)0x98)
        ;

        byte raw;

        CommandOpcode(byte raw) {
            this.raw = raw;
        }

        public byte getRaw() {
            return raw;
        }
    }

    public enum AckStatusCode {
        SUCCESS((byte)0x00);

        byte raw;

        AckStatusCode(byte raw) {
            this.raw = raw;
        }

        public byte getRaw() {
            return raw;
        }
    }

    public enum Channel {
        /**
         * One bit per channel in a 16-bit mask: 2 << 14 is 0x8000, the top bit, and each later
         * channel is one bit lower, down to THIRTEEN at 2 << 2 = 8.
         */
        ONE(2 << 14),
        TWO(2 << 13),
        THREE(2 << 12),
        FOUR(2 << 11),
        FIVE(2 << 10),
        SIX(2 << 9),
        SEVEN(2 << 8),
        EIGHT(2 << 7),
        NINE(2 << 6),
        TEN(2 << 5),
        ELEVEN(2 << 4),
        TWELVE(2 << 3),
        THIRTEEN(2 << 2);

        int raw;

        Channel(int raw) {
            this.raw = raw;
        }

        public int getRaw() {
            return raw;
        }
    }

    public enum RotationDirection {
        COUNTER_CLOCKWISE((byte)0x00),
        CLOCKWISE((byte)0x01);

        byte raw;

        RotationDirection(byte raw) {
            this.raw = raw;
        }

        /**
         * Package-private, unlike the other getRaw methods, so the commands package cannot read
         * it.
         */
        byte getRaw() {
            return raw;
        }
    }
}
