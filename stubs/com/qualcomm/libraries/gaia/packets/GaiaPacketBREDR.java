/*
 * Stand-in for the GAIA library (com.qualcomm.libraries.gaia), which no registry serves: a small
 * working replacement written from this project's calls.
 */
package com.qualcomm.libraries.gaia.packets;

import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.GaiaUtils;

import java.util.Arrays;

/**
 * A GAIA frame over BR/EDR: 0xFF, version 0x01, flags (bit 0: a checksum byte ends the frame),
 * payload length, vendor id (2 bytes), command id (2 bytes), payload, and the optional checksum,
 * the XOR of all bytes before it.
 */
public class GaiaPacketBREDR extends GaiaPacket {
    public static final int SOF = 0xFF;
    public static final int VERSION = 0x01;
    public static final int FLAG_CHECKSUM = 0x01;
    public static final int HEADER_LENGTH = 8;
    public static final int MAX_PAYLOAD = 0xFF;

    private final boolean mHasChecksum;

    public GaiaPacketBREDR(int vendorId, int commandId, boolean hasChecksum) {
        this(vendorId, commandId, null, hasChecksum);
    }

    public GaiaPacketBREDR(int vendorId, int commandId, byte[] payload, boolean hasChecksum) {
        super(vendorId, commandId, payload);
        mHasChecksum = hasChecksum;
    }

    public GaiaPacketBREDR(byte[] frame) throws GaiaException {
        this(GaiaUtils.extractIntFromByteArray(checked(frame), 4, 2, false),
                GaiaUtils.extractIntFromByteArray(frame, 6, 2, false),
                Arrays.copyOfRange(frame, HEADER_LENGTH, HEADER_LENGTH + (frame[3] & 0xFF)),
                (frame[2] & FLAG_CHECKSUM) != 0);
    }

    /**
     * The whole frame's length as told by its header: the first 4 bytes of a frame.
     */
    public static int frameLength(byte flags, byte payloadLength) {
        return HEADER_LENGTH + (payloadLength & 0xFF) + (flags & FLAG_CHECKSUM);
    }

    private static byte[] checked(byte[] frame) throws GaiaException {
        if (frame == null || frame.length < HEADER_LENGTH) {
            throw new GaiaException("Frame too short");
        }
        if ((frame[0] & 0xFF) != SOF || frame[1] != VERSION) {
            throw new GaiaException("Not a GAIA frame");
        }
        if (frame.length != frameLength(frame[2], frame[3])) {
            throw new GaiaException("Frame length does not match its header");
        }
        if ((frame[2] & FLAG_CHECKSUM) != 0 && checksum(frame, frame.length - 1) != frame[frame.length - 1]) {
            throw new GaiaException("Wrong checksum");
        }
        return frame;
    }

    private static byte checksum(byte[] bytes, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= bytes[i];
        }
        return sum;
    }

    @Override
    public byte[] getBytes() {
        if (mPayload.length > MAX_PAYLOAD) {
            throw new IllegalStateException("Payload longer than " + MAX_PAYLOAD + " bytes");
        }
        byte[] frame = new byte[frameLength((byte) (mHasChecksum ? FLAG_CHECKSUM : 0), (byte) mPayload.length)];
        frame[0] = (byte) SOF;
        frame[1] = VERSION;
        frame[2] = (byte) (mHasChecksum ? FLAG_CHECKSUM : 0);
        frame[3] = (byte) mPayload.length;
        GaiaUtils.copyIntIntoByteArray(mVendorId, frame, 4, 2, false);
        GaiaUtils.copyIntIntoByteArray(mCommandId, frame, 6, 2, false);
        System.arraycopy(mPayload, 0, frame, HEADER_LENGTH, mPayload.length);
        if (mHasChecksum) {
            frame[frame.length - 1] = checksum(frame, frame.length - 1);
        }
        return frame;
    }

    @Override
    GaiaPacket copy(int vendorId, int commandId, byte[] payload) {
        return new GaiaPacketBREDR(vendorId, commandId, payload, mHasChecksum);
    }
}
