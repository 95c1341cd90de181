/*
 * Encodes a request's two leading bytes, opcode then length; the length is cast to a byte, so only
 * its low eight bits are sent.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil.commands;

import com.belmevio.kingselfaimingwifi.bluetoothutil.KingBleConstants;

public class CommandHeader {
    KingBleConstants.CommandOpcode opcode;
    int length;

    CommandHeader(KingBleConstants.CommandOpcode opcode, int length) {
        this.opcode = opcode;
        this.length = length;
    }

    byte[] toBytes() {
        byte[] bytes = new byte[2];
        bytes[0] = opcode.getRaw();
        bytes[1] = (byte)length;
        return bytes;
    }
}
