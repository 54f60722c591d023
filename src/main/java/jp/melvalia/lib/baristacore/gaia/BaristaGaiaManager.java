/*
 * Sends the vendor-specific start-session request and registers or cancels the connection-status
 * and ping notifications for VENDOR_NAIN. On receipt, it routes that vendor's event notifications
 * to a connection-status handler, which tells the BaristaGaiaHandler listener and then
 * acknowledges the packet. Acknowledgement outcomes are only logged.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import jp.melvalia.lib.baristacore.model.Preference;

public class BaristaGaiaManager extends AGaiaManager {

    private final String TAG = "BaristaGaiaManager";
    private static final boolean DEBUG = Preference.DEBUG;

    public interface Listener extends AGaiaManager.Listener {
        void onStatusUpdated();
    }

    /**
     * The cast holds because the constructor always installs a BaristaGaiaHandler, and mListener
     * is not reassigned here.
     */
    private Listener myListener() {
        return (Listener) mListener;
    }

    /**
     * mVendor is set to VENDOR_NAIN, so the base class builds packets with it and drops received
     * packets from any other vendor.
     */
    public BaristaGaiaManager(Context context, int connectionType) {
        super(connectionType);
        identifier = AGaiaManager.BARISTA;
        mListener = new BaristaGaiaHandler(context);
        mVendor = GAIAEX.VENDOR_NAIN;
    }

    public void startSession() {
        // Uses the payload-free createPacket, which builds with mVendor.
        createRequest(createPacket(GAIAEX.COMMAND_START_SESSION));
    }

    public void registerStatusNotification() {
        registerBaristaNotification(GAIAEX.NotificationEvents.CONNECTION_STATUS, null);
    }

    public void cancelStatusNotification() {
        cancelBaristaNotification(GAIAEX.NotificationEvents.CONNECTION_STATUS);
    }

    /**
     * Register Ping Notification
     *
     * Set 0 to stop notification, set positive integer under 600 to resume or start.
     *
     * @param interval Ping Interval
     */
    public void registerPingNotification(int interval) {
        // The interval is sent big-endian in two bytes: 300 becomes {0x01, 0x2C}. Zero sends no
        // payload, and a negative value or one of 600 or more throws IllegalArgumentException.
        byte[] payload;
        if (interval == 0) {
            // disable ping interval
            payload = null;
        } else if (interval > 0 && interval < 600) {
            payload = new byte[] { (byte)((interval & 0xFF00) >> 8), (byte)((interval & 0x00FF) >> 0) };
        } else {
            throw new IllegalArgumentException();
        }
        registerBaristaNotification(GAIAEX.NotificationEvents.CONNECTION_PING, payload);
    }

    public void cancelPingNotification() {
        cancelBaristaNotification(GAIAEX.NotificationEvents.CONNECTION_PING);
    }



    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        Log.i(TAG, "ACK : Successful");
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(TAG, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        Log.w(TAG, "hasNotReceivedAcknowledgementPacket");
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        // Only VENDOR_NAIN packets carrying COMMAND_EVENT_NOTIFICATION get handled here.
        // Everything else returns true.
        if( packet.getVendorId() == GAIAEX.VENDOR_NAIN ) {
            switch( packet.getCommand() ) {
                case GAIAEX.COMMAND_EVENT_NOTIFICATION:
                    return receiveEventNotification(packet);
                default:
                    break;

            }
        }
        return true;
    }


    /**
     * A build failure in buildGaiaNotificationPacket is logged, not thrown, so the caller gets no
     * sign that nothing was queued.
     */
    private void registerBaristaNotification(int event, byte[] data) {
        try {
            GaiaPacket notificationRequest = GaiaPacket.buildGaiaNotificationPacket(GAIAEX.VENDOR_NAIN,
                    GAIAEX.COMMAND_REGISTER_NOTIFICATION, event, data,
                    getTransportType());
            createRequest(notificationRequest);
        } catch (GaiaException exception) {
            Log.e(TAG, exception.getMessage());
        }
    }

    private void cancelBaristaNotification(int event) {
        try {
            GaiaPacket notificationRequest = GaiaPacket.buildGaiaNotificationPacket(GAIAEX.VENDOR_NAIN,
                    GAIAEX.COMMAND_CANCEL_NOTIFICATION, event, null,
                    getTransportType());
            createRequest(notificationRequest);
        } catch (GaiaException exception) {
            Log.e(TAG, exception.getMessage());
        }
    }


    private boolean receiveEventNotification(GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        // A notification with an empty payload is acknowledged with status 5 and reported as
        // handled. CONNECTION_STATUS goes to its handler, and any other event returns false.
        if( payload.length < 1 ) {
            createAcknowledgmentRequest( packet, 5, null );
            return true;
        }
        switch (packet.getEvent()) {
            case GAIAEX.NotificationEvents.CONNECTION_STATUS:
                return receiveEventConnectionStatus( packet );
            default:
                return false;
        }
    }

    private boolean receiveEventConnectionStatus( GaiaPacket packet ) {
        // The listener is told before the acknowledgment with status 0 is queued.
        myListener().onStatusUpdated();

        createAcknowledgmentRequest( packet, 0, null );
        return true;
    }


}
