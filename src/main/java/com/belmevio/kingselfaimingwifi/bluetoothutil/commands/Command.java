/*
 * Base of every request frame: subclasses fill header and, when they carry arguments, payload in
 * their constructors, and getData returns the header bytes followed by the payload.
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil.commands;

public abstract class Command {
    CommandHeader header;
    byte[] payload;

    public CommandHeader getHeader() { return header; }

    public byte[] getHeaderBytes() { return header.toBytes(); }

    public byte[] getData() {
        if (payload == null) {
            return getHeaderBytes();
        } else {
            byte[] data = new byte[getHeaderBytes().length + payload.length];
            System.arraycopy(getHeaderBytes(), 0, data, 0, getHeaderBytes().length);
            System.arraycopy(payload, 0, data, getHeaderBytes().length, payload.length);
            return data;
        }
    }
}
