/*
 * Stand-in for the GAIA library (com.qualcomm.libraries.gaia), which no registry serves: a small
 * working replacement written from this project's calls.
 */
package com.qualcomm.libraries.gaia.packets;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;

/**
 * A GAIA packet: vendor id, command id (bit 0x8000 set for an acknowledgement) and payload. The
 * subclasses give the transport's wire form.
 */
public abstract class GaiaPacket {
    protected final int mVendorId;
    protected final int mCommandId;
    protected final byte[] mPayload;

    GaiaPacket(int vendorId, int commandId, byte[] payload) {
        mVendorId = vendorId;
        mCommandId = commandId;
        mPayload = payload == null ? new byte[0] : payload;
    }

    /**
     * The bytes to send over this packet's transport.
     */
    public abstract byte[] getBytes();

    /**
     * The same transport's packet with other ids and payload.
     */
    abstract GaiaPacket copy(int vendorId, int commandId, byte[] payload);

    public int getVendorId() {
        return mVendorId;
    }

    public int getCommandId() {
        return mCommandId;
    }

    /**
     * The command without the acknowledgement bit.
     */
    public int getCommand() {
        return mCommandId & ~GAIA.ACKNOWLEDGMENT_MASK;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public boolean isAcknowledgement() {
        return (mCommandId & GAIA.ACKNOWLEDGMENT_MASK) != 0;
    }

    /**
     * An acknowledgement's status (payload byte 0), else GAIA.NOT_STATUS.
     */
    public int getStatus() {
        return isAcknowledgement() && mPayload.length > 0 ? GAIA.getStatus(mPayload[0]) : GAIA.NOT_STATUS;
    }

    /**
     * The event of a notification command (payload byte 0), else 0.
     */
    public int getEvent() {
        return (getCommand() & 0x4000) != 0 && mPayload.length > 0 ? mPayload[0] & 0xFF : 0;
    }

    /**
     * The acknowledgement of this packet: the status byte, then value.
     */
    public GaiaPacket createAcknowledgement(int status, byte[] value) {
        int length = value == null ? 0 : value.length;
        byte[] payload = new byte[1 + length];
        payload[0] = (byte) status;
        if (length > 0) {
            System.arraycopy(value, 0, payload, 1, length);
        }
        return copy(mVendorId, getCommand() | GAIA.ACKNOWLEDGMENT_MASK, payload);
    }

    /**
     * A register, cancel or event notification packet: the event byte, then data.
     *
     * @param transport 0 for BLE, else BR/EDR
     */
    public static GaiaPacket buildGaiaNotificationPacket(int vendor, int command, int event, byte[] data,
                                                         int transport) throws GaiaException {
        if ((command & 0x4000) == 0) {
            throw new GaiaException("Not a notification command: " + command);
        }
        int length = data == null ? 0 : data.length;
        byte[] payload = new byte[1 + length];
        payload[0] = (byte) event;
        if (length > 0) {
            System.arraycopy(data, 0, payload, 1, length);
        }
        return transport == 0
                ? new GaiaPacketBLE(vendor, command, payload)
                : new GaiaPacketBREDR(vendor, command, payload, false);
    }
}
