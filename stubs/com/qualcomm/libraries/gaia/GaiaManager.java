/*
 * Stand-in for the GAIA library (com.qualcomm.libraries.gaia), which no registry serves: a small
 * working replacement written from this project's calls.
 */
package com.qualcomm.libraries.gaia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends requests through sendGAIAPacket and keeps each one until its acknowledgement comes. An
 * acknowledgement goes to the manager that sent the request: status success to
 * receiveSuccessfulAcknowledgement, any other status to receiveUnsuccessfulAcknowledgement; one
 * that answers no request of this manager is ignored. A request still unanswered after
 * ACKNOWLEDGEMENT_TIMEOUT_MS is dropped and reported to hasNotReceivedAcknowledgementPacket. Any
 * other packet goes to manageReceivedPacket; a false answer sends nothing.
 */
public abstract class GaiaManager {
    private static final String TAG = "GaiaManager";
    public static final long ACKNOWLEDGEMENT_TIMEOUT_MS = 5000;

    private final int mTransportType;
    private final List<Pending> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mShowDebugLogs = false;

    /**
     * @param transportType 0 for BLE, anything else BR/EDR
     */
    public GaiaManager(int transportType) {
        mTransportType = transportType;
    }

    public void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }

    public int getTransportType() {
        return mTransportType;
    }

    protected void createRequest(GaiaPacket packet) {
        if (!packet.isAcknowledgement()) {
            Pending pending = new Pending(packet);
            synchronized (mPending) {
                mPending.add(pending);
            }
            mHandler.postDelayed(pending, ACKNOWLEDGEMENT_TIMEOUT_MS);
        }
        if (mShowDebugLogs) {
            Log.d(TAG, "send command 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getCommandId()));
        }
        sendGAIAPacket(packet.getBytes());
    }

    protected void createAcknowledgmentRequest(GaiaPacket packet, int status, byte[] value) {
        createRequest(packet.createAcknowledgement(status, value));
    }

    public void onReceiveGAIAPacket(byte[] data) {
        GaiaPacket packet;
        try {
            packet = mTransportType == 0 ? new GaiaPacketBLE(data) : new GaiaPacketBREDR(data);
        } catch (GaiaException e) {
            Log.w(TAG, "Not a GAIA packet: " + e.getMessage());
            return;
        }
        if (!packet.isAcknowledgement()) {
            manageReceivedPacket(packet);
            return;
        }
        Pending answered = null;
        synchronized (mPending) {
            for (Pending pending : mPending) {
                if (pending.request.getVendorId() == packet.getVendorId()
                        && pending.request.getCommand() == packet.getCommand()) {
                    answered = pending;
                    mPending.remove(pending);
                    break;
                }
            }
        }
        if (answered == null) {
            return;
        }
        mHandler.removeCallbacks(answered);
        if (packet.getStatus() == GAIA.SUCCESS) {
            receiveSuccessfulAcknowledgement(packet);
        } else {
            receiveUnsuccessfulAcknowledgement(packet);
        }
    }

    protected abstract boolean sendGAIAPacket(byte[] bytes);

    protected abstract void receiveSuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void hasNotReceivedAcknowledgementPacket(GaiaPacket packet);

    protected abstract boolean manageReceivedPacket(GaiaPacket packet);

    private class Pending implements Runnable {
        final GaiaPacket request;

        Pending(GaiaPacket request) {
            this.request = request;
        }

        @Override
        public void run() {
            boolean waiting;
            synchronized (mPending) {
                waiting = mPending.remove(this);
            }
            if (waiting) {
                hasNotReceivedAcknowledgementPacket(request);
            }
        }
    }
}
