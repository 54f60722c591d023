/*
 * Base class for GAIA feature managers. It builds GAIA packets for BLE (transport type 0) or
 * BR/EDR, sends them through the shared GaiaLink, and forwards received packets for its own vendor
 * to a Listener. After a successful send, the listener gets command bytes rebuilt from the parsed
 * packet. Incoming packets are filtered by vendor id before the listener, and then the library's
 * own handling, sees them. Subclasses set identifier, mVendor and mListener in their constructors,
 * and identifier alone decides equality.
 */
package jp.melvalia.lib.baristacore.gaia;

import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.GaiaManager;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

import jp.melvalia.lib.baristacore.model.Preference;

public abstract class AGaiaManager extends GaiaManager {

    /**
     * Values for identifier. Each subclass picks one; BaristaGaiaManager, for example, uses
     * BARISTA.
     */
    public @interface ManagerIdentifiers { }
    public static final int MAIN = 0;
    public static final int EQUALIZER = 1;
    public static final int CUSTOM_EQUALIZER = 2;
    public static final int PARTITION = 3;
    public static final int UPGRADE = 4;
    public static final int BARISTA = 10;
    public static final int VENDOR = 20;

    protected int identifier;

    protected Listener mListener;

    protected int mVendor;
    /**
     * Read only by the default manageReceivedPacket, which returns its negation.
     */
    protected boolean handleNotification;

    /**
     * Indicates if there is a checksum byte at the end of the GAIA packet.
     */
    private final boolean hasChecksum;

    public interface Listener {
        void confirmGAIAPacket(byte[] bytes);
        void onGAIAPacketReceived(byte[] bytes);
    }

    AGaiaManager(int transportType) {
        super(transportType);
        hasChecksum = false;
        // 0x7FFE marks a vendor not yet chosen. The payload-bearing createPacket overloads reject
        // it, so subclasses must overwrite mVendor before sending payloads.
        mVendor = 0x7FFE;
        handleNotification = false;
        showDebugLogs( Preference.DEBUG );
    }

    // transport type 0 is BLE, anything else BR/EDR
    GaiaPacket createPacket(int command) {
        return (getTransportType() == 0)
                ? new GaiaPacketBLE(mVendor, command)
                : new GaiaPacketBREDR(mVendor, command, hasChecksum);
    }

    GaiaPacket createPacket(int command, byte[] payload) {
        if( mVendor == 0x7FFE ) {
            throw new RuntimeException("Invalid VendorID");
        }
        return (getTransportType() == 0)
                ? new GaiaPacketBLE(mVendor, command, payload)
                : new GaiaPacketBREDR(mVendor, command, payload, hasChecksum);
    }

    /**
     * Uses the explicit vendor instead of mVendor and checks that value against the same sentinel.
     */
    GaiaPacket createPacket(int vendor, int command, byte[] payload) {
        if( vendor == 0x7FFE ) {
            throw new RuntimeException("Invalid VendorID");
        }
        return (getTransportType() == 0)
                ? new GaiaPacketBLE(vendor, command, payload)
                : new GaiaPacketBREDR(vendor, command, payload, hasChecksum);
    }

    /**
     * Parses raw bytes and returns null instead of throwing when the GAIA library rejects them, so
     * callers must check for null.
     */
    GaiaPacket createPacket(byte[] payload) {
        try {
            return (getTransportType() == 0)
                    ? new GaiaPacketBLE(payload)
                    : new GaiaPacketBREDR(payload);
        } catch (GaiaException exception) {
            return null;
        }
    }

    public void sendCommand(int command, byte[] payload) {
        GaiaPacket request = createPacket(command, payload);
        createRequest(request);
    }

    public void sendCommand(int command) {
        GaiaPacket request = createPacket(command);
        createRequest(request);
    }

    /**
     * Equality uses identifier only; anything that is not an AGaiaManager is unequal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AGaiaManager && identifier == ((AGaiaManager)o).identifier;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares identifier only.
        return identifier;
    }

    @Override
    protected final boolean sendGAIAPacket(byte[] bytes) {
        boolean sent = GaiaLink.getInstance().sendGAIAPacket(bytes);
        if (sent) {
            try {
                GaiaLink.getInstance().confirmGAIAPacket(bytes);

                GaiaPacket packet = (getTransportType() == 0)
                        ? new GaiaPacketBLE(bytes)
                        : new GaiaPacketBREDR(bytes);
                byte[] commandBytes = GaiaHelper.getCommandBytes(packet.getVendorId(), packet.getCommandId(), packet.getPayload());
                mListener.confirmGAIAPacket(commandBytes);
            } catch (GaiaException exception) {

            }
        }
        return sent;
    }

    @Override
    public void onReceiveGAIAPacket(byte[] message) {
        // Packets that fail to parse, or that carry another vendor id, are dropped before either
        // the listener or the library sees them. Matching packets go to the listener first, then
        // to super.onReceiveGAIAPacket.
        GaiaPacket packet;
        try {
            packet = (getTransportType() == 0)
                    ? new GaiaPacketBLE(message)
                    : new GaiaPacketBREDR(message);
        } catch (GaiaException exception) {
            return;
        }

        if (packet.getVendorId() != mVendor) {
            return;
        }
        byte[] bytes = GaiaHelper.getCommandBytes(packet.getVendorId(), packet.getCommandId(), packet.getPayload() );
        mListener.onGAIAPacketReceived(bytes);

        super.onReceiveGAIAPacket(message);
    }


    /**
     * Empty hooks that subclasses may override.
     */
    public void onGaiaReady() {

    }

    public void onConnectionStateChanged(int state) {

    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        return !handleNotification;
    }

}
