/*
 * Checks the exact bytes each antenna command frame produces: the opcode, then a length byte, then
 * the command's fields.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil.commands;

import static org.junit.Assert.assertArrayEquals;

import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants.Channel;

import org.junit.Test;

/** Frames: opcode, a length byte that counts the whole frame, then little-endian fields. */
public class AntennaCommandsTest {

    @Test
    public void lengthByteCountsTheHeaderAndThePayload() {
        // Header-only commands have length 2. A four-digit PIN adds four ASCII bytes, giving
        // length 6, and 0x0102 is sent low byte first.
        assertArrayEquals(new byte[] {0x32, 2}, new AntennaCommands.GetFirmwareVersionCommand().getData());
        assertArrayEquals(new byte[] {0x34, 2}, new AntennaCommands.GetSerialNumberCommand().getData());
        assertArrayEquals(new byte[] {0x2E, 6, '1', '2', '3', '4'}, new AntennaCommands.SetPinCommand("1234").getData());
        assertArrayEquals(new byte[] {0x30, 6, '9', '8', '7', '6'}, new AntennaCommands.EnterPinCommand("9876").getData());
        assertArrayEquals(new byte[] {0x2C, 4, 0x02, 0x01}, new AntennaCommands.ProtocolVersionCommand(0x0102).getData());
        // The name is UTF-8 encoded, so "é" takes two bytes, and the length counts bytes: 2 + 3 =
        // 5.
        assertArrayEquals(new byte[] {0x2A, 5, 'C', (byte) 0xC3, (byte) 0xA9}, new AntennaCommands.UpdateDeviceNameCommand("C\u00e9").getData());
    }

    @Test
    public void startScanSendsResolutionThenLittleEndianAnglesThenTheSsid() {
        // Length 9 is 2 header bytes + 1 resolution byte + 2 + 2 angle bytes + 2 SSID bytes, and
        // 360 is 0x0168, sent as 0x68 0x01. A null SSID adds no bytes, giving length 7.
        assertArrayEquals(new byte[] {0x12, 9, 5, 0x02, 0x01, 0x68, 0x01, 'a', 'b'},
                new AntennaCommands.StartScanCommand(5, 0x0102, 360, "ab").getData());
        assertArrayEquals(new byte[] {0x12, 7, 0, 0, 0, 0, 0}, new AntennaCommands.StartScanCommand(0, 0, 0, null).getData());
    }

    @Test
    public void moveToSelectedNetworkSendsTheAngleLittleEndianThenTheChannelNibble() {
        // 300 is 0x012C, sent as 0x2C 0x01, and channel 11 appears as the high nibble of 0xB1. The
        // three name bytes bring the length to 8.
        assertArrayEquals(new byte[] {0x18, 8, 0x2C, 0x01, (byte) 0xB1, 'N', 'e', 't'},
                new AntennaCommands.MoveToSelectedNetworkCommand(300, 11, "Net").getData());
    }

    @Test
    public void sixteenBitFieldsGoUpTo65535() {
        assertArrayEquals(new byte[] {0x1E, 4, 0x00, (byte) 0x80}, new AntennaCommands.SetConfigurationCommand(Channel.ONE).getData());
        assertArrayEquals(new byte[] {0x1C, 4, (byte) 0xFF, (byte) 0xFF}, new AntennaCommands.MotorControlStepCommand(65535).getData());
        // 65535 fills both bytes with 0xFF. 65536 does not fit in 16 bits and yields only the
        // opcode and length bytes.
        assertArrayEquals(new byte[] {0x1C, 4}, new AntennaCommands.MotorControlStepCommand(65536).getData());
    }
}
