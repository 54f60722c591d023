/*
 * Wraps a GaiaPacket so callers can read big-endian unsigned 16-bit values from its payload. The
 * action id is the two bytes starting at payload offset 1.
 */
package jp.melvalia.lib.baristacore.gaia;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;

public class GaiaPacketHelper {
    private GaiaPacket packet;

    public static GaiaPacketHelper parse(GaiaPacket packet) {
        return new GaiaPacketHelper(packet);
    }

    public GaiaPacketHelper(GaiaPacket packet) {
        this.packet = packet;
    }

    public int getActionId() {
        return getShort(1);
    }

    public int getShort(int pos) {
        return getIntFromByteArray(packet.getPayload(), pos);
    }

    private int getIntFromByteArray(byte[] array, int pos) {
        int r = 0;
        try{
            // Example: bytes 0x01, 0x2C at pos give (1 << 8) | 44 = 300. The & 0xff masks stop
            // negative bytes from sign-extending into the upper bits.
            r = ((array[pos] & 0xff) << 8) | (array[pos+1] & 0xff);
        }catch(ArrayIndexOutOfBoundsException e){
            // too short payload yields 0
        }
        return r;
    }
}
