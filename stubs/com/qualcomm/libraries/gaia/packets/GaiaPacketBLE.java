/*
 * Stand-in for the GAIA library (com.qualcomm.libraries.gaia), which no registry serves: a small
 * working replacement written from this project's calls.
 */
package com.qualcomm.libraries.gaia.packets;

import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.GaiaUtils;

/**
 * A GAIA packet over BLE: vendor id (2 bytes), command id (2 bytes), payload.
 */
public class GaiaPacketBLE extends GaiaPacket {
    private static final int HEADER_LENGTH = 4;

    public GaiaPacketBLE(int vendorId, int commandId) {
        super(vendorId, commandId, null);
    }

    public GaiaPacketBLE(int vendorId, int commandId, byte[] payload) {
        super(vendorId, commandId, payload);
    }

    public GaiaPacketBLE(byte[] data) throws GaiaException {
        this(vendorOf(data), GaiaUtils.extractIntFromByteArray(data, 2, 2, false),
                java.util.Arrays.copyOfRange(data, HEADER_LENGTH, data.length));
    }

    private static int vendorOf(byte[] data) throws GaiaException {
        if (data == null || data.length < HEADER_LENGTH) {
            throw new GaiaException("BLE packet too short");
        }
        return GaiaUtils.extractIntFromByteArray(data, 0, 2, false);
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[HEADER_LENGTH + mPayload.length];
        GaiaUtils.copyIntIntoByteArray(mVendorId, bytes, 0, 2, false);
        GaiaUtils.copyIntIntoByteArray(mCommandId, bytes, 2, 2, false);
        System.arraycopy(mPayload, 0, bytes, HEADER_LENGTH, mPayload.length);
        return bytes;
    }

    @Override
    GaiaPacket copy(int vendorId, int commandId, byte[] payload) {
        return new GaiaPacketBLE(vendorId, commandId, payload);
    }
}
