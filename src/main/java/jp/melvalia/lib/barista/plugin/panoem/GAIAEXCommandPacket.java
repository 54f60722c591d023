/*
 * Turns a raw vendor-extension frame into a packet object: the first two bytes are the vendor id,
 * the next two the command id, and the rest an optional payload. The object then reads flag bits
 * of the command id and decodes the first payload byte as an acknowledgement status or a
 * notification event.
 */
package jp.melvalia.lib.barista.plugin.panoem;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaUtils;

public class GAIAEXCommandPacket {
    private final static int OFFSET_VENDOR_ID = 0, LENGTH_VENDOR_ID = 2;
    private final static int OFFSET_COMMAND_ID = OFFSET_VENDOR_ID + LENGTH_VENDOR_ID, LENGTH_COMMAND_ID = 2;
    private final static int OFFSET_PAYLOAD = OFFSET_COMMAND_ID + LENGTH_COMMAND_ID;

    public static GAIAEXCommandPacket build(final byte[] packet) {
        final int payloadLength = packet.length - OFFSET_PAYLOAD;
        // Frames shorter than four bytes give null; exactly four bytes give a packet whose payload
        // stays null.
        if (payloadLength < 0) return null;

        final GAIAEXCommandPacket cpkt = new GAIAEXCommandPacket();

        cpkt.vendorId = GaiaUtils.extractIntFromByteArray(packet, OFFSET_VENDOR_ID, LENGTH_VENDOR_ID, false);
        cpkt.commandId = GaiaUtils.extractIntFromByteArray(packet, OFFSET_COMMAND_ID, LENGTH_COMMAND_ID, false);

        if (payloadLength > 0) {
            cpkt.payload = new byte[payloadLength];
            System.arraycopy(packet, GAIAEXCommandPacket.OFFSET_PAYLOAD, cpkt.payload, 0, payloadLength);
        }
        return cpkt;
    }

    private GAIAEXCommandPacket() {
    }

    private int vendorId;
    private int commandId;
    private byte[] payload;

    public int getVendorId() {
        return vendorId;
    }

    public int getCommand() {
        // Clears bit 15, so an acknowledgement id of 0x8302 reports the base command 0x0302.
        return commandId & 0x7FFF;
    }

    public int getCommandId() {
        return commandId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isAcknowledgement() {
        return (commandId & 0x8000) > 0;
    }

    public int getStatus() {
        // Gives -1 unless bit 15 is set and at least one payload byte exists.
        if (!isAcknowledgement() || (payload == null || payload.length < 1)) {
            return -1;
        }

        return GAIA.getStatus(payload[0]);
    }

    public int getEvent() {
        // Bit 14 (0x4000) is set in every notification id, such as 0x4083; without it, or without
        // a payload byte, the result is 0, which equals NOT_NOTIFICATION.
        if ((commandId & 0x4000) < 1 || (payload == null || payload.length < 1)) {
            return 0;
        }

        return GAIAExPanoem.getNotificationEvent(payload[0]);
    }
}
