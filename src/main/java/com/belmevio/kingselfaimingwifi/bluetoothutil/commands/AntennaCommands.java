/*
 * Builds the request frames sent to the device: each nested class is a Command whose constructor
 * sets a CommandHeader with an opcode and a length, plus a payload when the request has arguments.
 * The length is the size of the whole frame, header included: header-only requests use 2,
 * ProtocolVersion uses 4 for its two-byte payload, and the scan and move commands add their
 * payload to the header's 2. Multi-byte numbers go out low byte first, through
 * CommandUtil.swapLowAndHighBytes or a little-endian ByteBuffer. Command.getData later joins
 * header and payload into the bytes to write.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil.commands;

import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants.Channel;
import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants.CommandOpcode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AntennaCommands {

    private static class CommandUtil {

        /**
         * (2 << 15) - 1 = 65535, the largest unsigned two-byte value.
         */
        private static int UINT_16_MAX = (2 << 15) - 1;

        /**
         * Returns the low 16 bits low byte first: putShort writes big-endian, then the two bytes
         * are swapped, so 0x1234 becomes {0x34, 0x12}. Above 65535 it returns null; negative
         * values are not rejected and wrap, so -1 gives {0xFF, 0xFF}.
         */
        private static byte[] swapLowAndHighBytes(Integer num) {
            if (num > UINT_16_MAX) return null;
            byte[] bytes = ByteBuffer.allocate(2).putShort(num.shortValue()).array();
            byte[] result = new byte[2];
            result[0] = bytes[1];
            result[1] = bytes[0];
            return result;
        }
    }

    // MARK: - Serial Number

    public static class GetSerialNumberCommand extends Command {
        public GetSerialNumberCommand() {
            // Header-only request: length 2 and a null payload, so getData returns just the opcode
            // and length bytes.
            header = new CommandHeader(CommandOpcode.REQUEST_SERIAL_NUMBER, 2);
        }
    }

    // MARK: - Firmware

    public static class GetFirmwareVersionCommand extends Command {
        public GetFirmwareVersionCommand() {
            header = new CommandHeader(CommandOpcode.REQUEST_FIRMWARE_VERSION, 2);
        }
    }

    // MARK: - Set PIN

    public static class SetPinCommand extends Command {
        public SetPinCommand(String pin) {
            // The length is fixed at 6 rather than computed, which matches a pin of exactly 4
            // bytes in the default charset.
            header = new CommandHeader(CommandOpcode.SET_PIN, 6);
            payload = pin.getBytes();
        }
    }

    public static class EnterPinCommand extends Command {
        public EnterPinCommand(String pin) {
            header = new CommandHeader(CommandOpcode.ENTER_PIN, 6);
            payload = pin.getBytes();
        }
    }

    public static class ProtocolVersionCommand extends Command {
        public ProtocolVersionCommand(int version) {
            header = new CommandHeader(CommandOpcode.PROTOCOL_VERSION, 4);
            // Little-endian short, so version 3 is sent as {0x03, 0x00}; the cast keeps only the
            // low 16 bits of larger values.
            payload = ByteBuffer
                    .allocate(2)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) version)
                    .array();
        }
    }

    // MARK: - Update Device Name

    public static class UpdateDeviceNameCommand extends Command {
        public UpdateDeviceNameCommand(String newName) {
            // length of command is always two bytes for opcode + name length in bytes
            int size = newName.getBytes().length + 2;
            // CommandHeader keeps only the low byte of the length, so a name longer than 253 bytes
            // wraps: 254 + 2 = 256 is sent as 0.
            header = new CommandHeader(CommandOpcode.UPDATE_DEVICE_NAME, size);
            payload = newName.getBytes();
        }
    }

    // MARK: - Disconnect

    public static class DisconnectCommand extends Command {
        public DisconnectCommand() {
            header = new CommandHeader(CommandOpcode.DISCONNECT, 2);
        }
    }

    // MARK: - Reset

    public static class ResetCommand extends Command {
        public ResetCommand() {
            header = new CommandHeader(CommandOpcode.RESET, 2);
        }
    }

    // MARK: - Transition To OTA

    public static class TransitionToOtaCommand extends Command {
        public TransitionToOtaCommand() {
            header = new CommandHeader(CommandOpcode.TRANSITION_TO_OTA_MODE, 2);
        }
    }

    // MARK: - Clear Error Codes

    public static class ClearErrorCodesCommand extends Command {

        public ClearErrorCodesCommand() {
            header = new CommandHeader(CommandOpcode.CLEAR_ERROR_CODES, 2);
        }
    }

    // MARK: - Request Error Codes

    public static class RequestErrorCodesCommand extends Command {
        public RequestErrorCodesCommand() {
            header = new CommandHeader(CommandOpcode.REQUEST_ERROR_CODES, 2);
        }
    }

    // MARK: - Request Status

    public static class RequestStatusCommand extends Command {
        public RequestStatusCommand() {
            header = new CommandHeader(CommandOpcode.REQUEST_STATUS, 2);
        }
    }

    // MARK: - Get Configuration

    public static class GetConfigurationCommand extends Command {
        public GetConfigurationCommand() {
            header = new CommandHeader(CommandOpcode.GET_CONFIGURATION, 2);
        }
    }

    // MARK: - Set Configuration

    public static class SetConfigurationCommand extends Command {
        public SetConfigurationCommand(Channel selectConfig) {
            header = new CommandHeader(CommandOpcode.SET_CONFIGURATION, 4);
            // ONE is 0x8000 and goes out as {0x00, 0x80}; THIRTEEN is 8 and goes out as {0x08,
            // 0x00}.
            payload = CommandUtil.swapLowAndHighBytes(selectConfig.getRaw());
        }
    }

    // MARK: - Motor Control: Step

    public static class MotorControlStepCommand extends Command {
        public MotorControlStepCommand(int stepsUint16) {
            header = new CommandHeader(CommandOpcode.MOTOR_CONTROL_STEP, 4);
            // Steps above 65535 make the payload null, so getData sends the two header bytes only.
            payload = CommandUtil.swapLowAndHighBytes(stepsUint16);
        }
    }

    // MARK: - Motor Control: Go Home

    public static class MotorControlGoHomeCommand extends Command {
        public MotorControlGoHomeCommand() {
            header = new CommandHeader(CommandOpcode.MOTOR_CONTROL_GO_HOME, 2);
        }
    }

    // MARK: - Move To Selected Network

    public static class MoveToSelectedNetworkCommand extends Command {
        public MoveToSelectedNetworkCommand(int channel, int timeout, String ssid) {
            // 2 header bytes, 2 channel bytes and 1 flag byte; a 4-byte ssid makes it 9 and the
            // payload 7.
            int size = 5;
            if (ssid != null) size += ssid.getBytes().length;
            ByteBuffer writer = ByteBuffer.allocate(size - 2);

            // A channel above 65535 yields null and put then throws. The flag byte keeps bit 0 set
            // and holds timeout in its top four bits, so timeout 3 gives 0x31; from 16 up the byte
            // cast drops the higher bits, so 16 gives 0x01.
            writer.put(CommandUtil.swapLowAndHighBytes(channel))
                    .put((byte)(1 | (timeout << 4)));

            if (ssid != null) writer.put(ssid.getBytes());

            header = new CommandHeader(CommandOpcode.MOVE_TO_SELECTED_NETWORK, size);
            payload = writer.array();
        }
    }

    // MARK: - Continue Scan

    public static class ContinueScanCommand extends Command {
        public ContinueScanCommand() {
            header = new CommandHeader(CommandOpcode.CONTINUE_SCAN, 2);
        }
    }

    // MARK: - Stop Scan

    public static class StopScanCommand extends Command {
        public StopScanCommand() {
            header = new CommandHeader(CommandOpcode.STOP_SCAN, 2);
        }
    }

    // MARK: - Start Scan

    public static class StartScanCommand extends Command {
        public StartScanCommand(int sweepResolution, int sweepStartingAngle, int sweepEndingAngle, String ssid) {
            // 2 header bytes, 1 resolution byte and two 2-byte angles; the ssid bytes follow when
            // present.
            int size = 7;
            if (ssid != null) size += ssid.getBytes().length;
            ByteBuffer writer = ByteBuffer.allocate(size - 2);
            // The resolution is cut to its low byte, and each angle goes out low byte first, so
            // 300 (0x012C) is sent as {0x2C, 0x01}; an angle above 65535 makes put throw.
            writer.put((byte)sweepResolution)
                    .put(CommandUtil.swapLowAndHighBytes(sweepStartingAngle))
                    .put(CommandUtil.swapLowAndHighBytes(sweepEndingAngle));
            if (ssid != null) writer.put(ssid.getBytes());
            header = new CommandHeader(CommandOpcode.START_SCAN, size);
            payload = writer.array();
        }
    }

    // MARK: - Clear

    public static class ClearCommand extends Command {
        public ClearCommand() {
            header = new CommandHeader(CommandOpcode.CLEAR, 2);
        }
    }
}
