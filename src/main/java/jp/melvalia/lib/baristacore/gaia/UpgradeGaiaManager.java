/*
 * Runs a firmware upgrade as a chain of acknowledgements, each one triggering the next step.
 * startUpgrade only opens the session. The acknowledgement of that open leads to a registration
 * for upgrade events, and the acknowledgement of the registration starts or resumes the upgrade
 * library. From then on, each acknowledged control command lets the library send its next message,
 * while device messages reach the library through manageReceivedPacket. Finishing, a library error
 * or abortUpgrade closes the session through disconnectUpgrade.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.vmupgrade.UpgradeManager;

import java.io.File;
import java.util.Arrays;

import jp.melvalia.lib.baristacore.BaristaReceiver;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Runs a firmware upgrade over vendor 10: VM_UPGRADE_CONNECT opens it, the device's upgrade
 * messages arrive as event notifications of event 0x12, the upgrade library's messages go out in
 * VM_UPGRADE_CONTROL, and VM_UPGRADE_DISCONNECT closes it. The library's callbacks become
 * ACTION_UPGRADE_MESSAGE local broadcasts.
 */
public class UpgradeGaiaManager extends AGaiaManager
        implements AGaiaManager.Listener, UpgradeManager.UpgradeManagerListener {

    private final String TAG = "UpgradeGaiaManager";
    private static final int VM_UPGRADE_CONNECT = 0x0640;
    private static final int VM_UPGRADE_DISCONNECT = 0x0641;
    private static final int VM_UPGRADE_CONTROL = 0x0642;
    private static final int EVENT_VMU_PACKET = 0x12;

    private final Context context;
    /**
     * The library keeps the upgrade state across link drops; isUpgrading and getResumePoint read
     * it from here.
     */
    private final UpgradeManager mUpgradeManager = new UpgradeManager(this);
    /**
     * Set by startUpgrade and handed to the library when the event registration is acknowledged;
     * the resume path does not read it.
     */
    private File mFile;

    public UpgradeGaiaManager(Context context, int transportType) {
        super(transportType);
        identifier = AGaiaManager.UPGRADE;
        mVendor = 10;
        // This object is its own listener, which is why it implements AGaiaManager.Listener with
        // empty raw-packet methods.
        mListener = this;
        this.context = context;
    }

    public void startUpgrade(File file) {
        // A second call during an upgrade is ignored and the first file is kept.
        if (isUpgrading()) {
            Log.w(TAG, "An upgrade is already running");
            return;
        }
        mFile = file;
        // Nothing else is sent here; the next step waits for the CONNECT acknowledgement.
        sendCommand(VM_UPGRADE_CONNECT);
    }

    public void abortUpgrade() {
        if (isUpgrading()) {
            // The library is stopped first, then the event registration and the session are closed
            // on the device.
            mUpgradeManager.abortUpgrade();
            disconnectUpgrade();
        }
    }

    public void sendConfirmation(int type, boolean yes) {
        mUpgradeManager.sendConfirmation(type, yes);
    }

    public boolean isUpgrading() {
        return mUpgradeManager.isUpgrading();
    }

    public int getResumePoint() {
        return mUpgradeManager.getResumePoint();
    }

    /**
     * The link came back: an upgrade under way goes on from where the device stands.
     */
    @Override
    public void onGaiaReady() {
        // isUpgrading stays true across the drop, so the same CONNECT chain runs again, and its
        // registration acknowledgement takes the resume branch.
        if (isUpgrading()) {
            sendCommand(VM_UPGRADE_CONNECT);
        }
    }

    private void disconnectUpgrade() {
        try {
            // Cancelling the event registration before VM_UPGRADE_DISCONNECT stops the device's
            // upgrade messages. If building the packet fails, the error is logged and the
            // disconnect is still sent.
            createRequest(GaiaPacket.buildGaiaNotificationPacket(10, GAIA.COMMAND_CANCEL_NOTIFICATION,
                    EVENT_VMU_PACKET, null, getTransportType()));
        } catch (GaiaException e) {
            Log.e(TAG, e.getMessage());
        }
        sendCommand(VM_UPGRADE_DISCONNECT);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        switch (packet.getCommand()) {
            case VM_UPGRADE_CONNECT:
                try {
                    // Upgrade events are registered only after the device accepts the session.
                    createRequest(GaiaPacket.buildGaiaNotificationPacket(10, GAIA.COMMAND_REGISTER_NOTIFICATION,
                            EVENT_VMU_PACKET, null, getTransportType()));
                } catch (GaiaException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            case GAIA.COMMAND_REGISTER_NOTIFICATION:
                // Byte 1 echoes the event, so only a registration for the upgrade event moves the
                // upgrade on.
                if (packet.getPayload().length >= 2 && (packet.getPayload()[1] & 0xFF) == EVENT_VMU_PACKET) {
                    if (isUpgrading()) {
                        mUpgradeManager.resume();
                    } else {
                        mUpgradeManager.startUpgrade(mFile);
                    }
                }
                break;
            case VM_UPGRADE_CONTROL:
                // The transfer advances only as fast as the device acknowledges each control
                // message.
                mUpgradeManager.onSuccessfulTransmission();
                break;
        }
    }

    /**
     * The upgrade cannot go on when the device refuses to open it or to take its messages.
     */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(TAG, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
        if (packet.getCommand() == VM_UPGRADE_CONNECT || packet.getCommand() == VM_UPGRADE_CONTROL) {
            mUpgradeManager.abortUpgrade();
            // Here Error holds the GAIA status of the refusal and ReturnCode is -1.
            sendUpgradeMessage(3, errorParams(packet.getStatus(), -1));
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        Log.w(TAG, "hasNotReceivedAcknowledgementPacket");
    }

    /**
     * Takes the device's upgrade messages; other packets are left to the other managers.
     */
    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        // Every upgrade event is acknowledged with SUCCESS before the library sees it. Payload
        // byte 0 is the event, so the library gets bytes 1 onward.
        if (packet.getCommand() == GAIA.COMMAND_EVENT_NOTIFICATION && packet.getEvent() == EVENT_VMU_PACKET) {
            createAcknowledgmentRequest(packet, GAIA.SUCCESS, null);
            byte[] payload = packet.getPayload();
            mUpgradeManager.receiveVMUPacket(Arrays.copyOfRange(payload, 1, payload.length));
            return true;
        }
        return false;
    }

    // UpgradeManager.UpgradeManagerListener

    @Override
    public void sendUpgradePacket(byte[] bytes, boolean isTransferringData) {
        // Every library message, whatever isTransferringData says, goes out as one
        // VM_UPGRADE_CONTROL command.
        sendCommand(VM_UPGRADE_CONTROL, bytes);
    }

    @Override
    public void onResumePointChanged(int point) {
        Bundle params = new Bundle();
        params.putInt("Point", point);
        // Receivers read the resume point from the Point key of EXTRA_PARAMS.
        sendUpgradeMessage(2, params);
    }

    @Override
    public void onFileUploadProgress(double percentage, long remainingTime) {
        Bundle params = new Bundle();
        params.putDouble("Percentage", percentage);
        params.putLong("RemainingTime", remainingTime);
        sendUpgradeMessage(4, params);
    }

    @Override
    public void askConfirmationFor(int confirmation) {
        Bundle params = new Bundle();
        params.putInt("ConfirmationType", confirmation);
        sendUpgradeMessage(1, params);
    }

    @Override
    public void onUpgradeProcessError(int error, int returnCode) {
        // The error is broadcast first; then the device's event registration and the session are
        // closed.
        sendUpgradeMessage(3, errorParams(error, returnCode));
        disconnectUpgrade();
    }

    @Override
    public void onUpgradeFinished() {
        sendUpgradeMessage(0, new Bundle());
        disconnectUpgrade();
    }

    /**
     * Library errors and refused commands share these Error and ReturnCode keys.
     */
    private static Bundle errorParams(int error, int returnCode) {
        Bundle params = new Bundle();
        params.putInt("Error", error);
        params.putInt("ReturnCode", returnCode);
        return params;
    }

    /**
     * type: 0 finished, 1 confirmation, 2 step, 3 error, 4 progress.
     */
    private void sendUpgradeMessage(int type, Bundle params) {
        Utils.LogDebug(TAG, "upgrade message " + type + ": " + params);
        Intent intent = new Intent(BaristaReceiver.ACTION_UPGRADE_MESSAGE);
        intent.putExtra(BaristaReceiver.EXTRA_UPGRADE_MESSAGE, type);
        intent.putExtra(BaristaReceiver.EXTRA_PARAMS, params);
        // LocalBroadcastManager delivers only to receivers registered with it in this app's
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // AGaiaManager.Listener: the raw packets need no handling here.

    @Override
    public void confirmGAIAPacket(byte[] bytes) {
    }

    @Override
    public void onGAIAPacketReceived(byte[] bytes) {
    }
}
