/*
 * Stand-in for the VM upgrade library (com.qualcomm.libraries.vmupgrade), which no registry
 * serves: a small working replacement written from this project's calls.
 */
package com.qualcomm.libraries.vmupgrade;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * The host's side of the upgrade protocol. Each message is an op code, a 2-byte length and its
 * data. The host syncs on the file's CRC-32, starts, and then goes on from the device's resume
 * point: it sends the bytes the device asks for (UPGRADE_DATA_BYTES_REQ: count and file offset),
 * one message at a time, asks whether validation is done, and asks its listener to confirm the
 * transfer, the restarted image and the commit. Messages reach the device through the listener
 * and the device's messages come back through receiveVMUPacket.
 */
public class UpgradeManager {
    /** The resume points, which are also the steps of an upgrade. */
    public static final int RESUME_POINT_DATA_TRANSFER = 0;
    public static final int RESUME_POINT_VALIDATION = 1;
    public static final int RESUME_POINT_TRANSFER_COMPLETE = 2;
    public static final int RESUME_POINT_IN_PROGRESS = 3;
    public static final int RESUME_POINT_COMMIT = 4;

    /** What the listener is asked to confirm. */
    public static final int CONFIRMATION_TRANSFER_COMPLETE = 1;
    public static final int CONFIRMATION_COMMIT = 2;
    public static final int CONFIRMATION_IN_PROGRESS = 3;

    /** The errors reported to the listener. */
    public static final int ERROR_DEVICE = 1;
    public static final int ERROR_FILE = 2;

    /** Data bytes in one UPGRADE_DATA message, after its "last" flag. */
    public static final int DATA_CHUNK_LENGTH = 200;

    public interface OpCodes {
        int UPGRADE_START_REQ = 0x01;
        int UPGRADE_START_CFM = 0x02;
        int UPGRADE_DATA_BYTES_REQ = 0x03;
        int UPGRADE_DATA = 0x04;
        int UPGRADE_ABORT_REQ = 0x07;
        int UPGRADE_ABORT_CFM = 0x08;
        int UPGRADE_TRANSFER_COMPLETE_IND = 0x0B;
        int UPGRADE_TRANSFER_COMPLETE_RES = 0x0C;
        int UPGRADE_IN_PROGRESS_RES = 0x0D;
        int UPGRADE_COMMIT_REQ = 0x0F;
        int UPGRADE_COMMIT_CFM = 0x10;
        int UPGRADE_ERROR_WARN_IND = 0x11;
        int UPGRADE_COMPLETE_IND = 0x12;
        int UPGRADE_SYNC_REQ = 0x13;
        int UPGRADE_SYNC_CFM = 0x14;
        int UPGRADE_START_DATA_REQ = 0x15;
        int UPGRADE_IS_VALIDATION_DONE_REQ = 0x16;
        int UPGRADE_IS_VALIDATION_DONE_CFM = 0x17;
        int UPGRADE_ERROR_WARN_RES = 0x1F;
    }

    public interface UpgradeManagerListener {
        void sendUpgradePacket(byte[] bytes, boolean isTransferringData);

        void onResumePointChanged(int point);

        void onFileUploadProgress(double percentage, long remainingTime);

        void askConfirmationFor(int confirmation);

        void onUpgradeProcessError(int error, int returnCode);

        void onUpgradeFinished();
    }

    private final UpgradeManagerListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private byte[] mFile;
    private boolean mIsUpgrading = false;
    private int mResumePoint = RESUME_POINT_DATA_TRANSFER;
    private int mPosition;
    private int mBytesToSend;
    private boolean mWaitingForTransmission = false;
    private long mStartTime;
    private int mStartPosition = -1;

    public UpgradeManager(UpgradeManagerListener listener) {
        mListener = listener;
    }

    public boolean isUpgrading() {
        return mIsUpgrading;
    }

    public int getResumePoint() {
        return mResumePoint;
    }

    public void startUpgrade(File file) {
        try {
            mFile = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            mListener.onUpgradeProcessError(ERROR_FILE, 0);
            return;
        }
        mIsUpgrading = true;
        resume();
    }

    /**
     * Syncs again with the device, as after the link came back.
     */
    public void resume() {
        if (!mIsUpgrading) {
            return;
        }
        mWaitingForTransmission = false;
        mBytesToSend = 0;
        mStartPosition = -1;
        CRC32 crc = new CRC32();
        crc.update(mFile);
        send(OpCodes.UPGRADE_SYNC_REQ, int32((int) crc.getValue()), false);
    }

    public void abortUpgrade() {
        if (mIsUpgrading) {
            mIsUpgrading = false;
            mHandler.removeCallbacksAndMessages(null);
            send(OpCodes.UPGRADE_ABORT_REQ, new byte[0], false);
        }
    }

    public void sendConfirmation(int confirmation, boolean accept) {
        if (!mIsUpgrading) {
            return;
        }
        byte[] action = {(byte) (accept ? 0 : 1)};
        switch (confirmation) {
            case CONFIRMATION_TRANSFER_COMPLETE:
                send(OpCodes.UPGRADE_TRANSFER_COMPLETE_RES, action, false);
                break;
            case CONFIRMATION_IN_PROGRESS:
                send(OpCodes.UPGRADE_IN_PROGRESS_RES, action, false);
                break;
            case CONFIRMATION_COMMIT:
                send(OpCodes.UPGRADE_COMMIT_CFM, action, false);
                break;
            default:
                return;
        }
        if (!accept) {
            abortUpgrade();
        }
    }

    /**
     * The host has sent the last data message: the next one may go.
     */
    public void onSuccessfulTransmission() {
        if (mWaitingForTransmission) {
            mWaitingForTransmission = false;
            sendNextData();
        }
    }

    public void receiveVMUPacket(byte[] bytes) {
        if (!mIsUpgrading || bytes.length < 3) {
            return;
        }
        int opCode = bytes[0] & 0xFF;
        byte[] data = java.util.Arrays.copyOfRange(bytes, 3, bytes.length);
        switch (opCode) {
            case OpCodes.UPGRADE_SYNC_CFM:
                setResumePoint(data.length > 0 ? data[0] : RESUME_POINT_DATA_TRANSFER);
                send(OpCodes.UPGRADE_START_REQ, new byte[0], false);
                break;
            case OpCodes.UPGRADE_START_CFM:
                if (data.length > 0 && data[0] == 0) {
                    continueFromResumePoint();
                }
                break;
            case OpCodes.UPGRADE_DATA_BYTES_REQ:
                mBytesToSend = int32(data, 0);
                mPosition = int32(data, 4);
                if (mStartPosition < 0) {
                    mStartTime = SystemClock.elapsedRealtime();
                    mStartPosition = mPosition;
                }
                sendNextData();
                break;
            case OpCodes.UPGRADE_IS_VALIDATION_DONE_CFM:
                long delay = data.length >= 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : 0;
                mHandler.postDelayed(() -> {
                    if (mIsUpgrading) {
                        send(OpCodes.UPGRADE_IS_VALIDATION_DONE_REQ, new byte[0], false);
                    }
                }, delay);
                break;
            case OpCodes.UPGRADE_TRANSFER_COMPLETE_IND:
                setResumePoint(RESUME_POINT_TRANSFER_COMPLETE);
                mListener.askConfirmationFor(CONFIRMATION_TRANSFER_COMPLETE);
                break;
            case OpCodes.UPGRADE_COMMIT_REQ:
                setResumePoint(RESUME_POINT_COMMIT);
                mListener.askConfirmationFor(CONFIRMATION_COMMIT);
                break;
            case OpCodes.UPGRADE_COMPLETE_IND:
                mIsUpgrading = false;
                mResumePoint = RESUME_POINT_DATA_TRANSFER;
                mListener.onUpgradeFinished();
                break;
            case OpCodes.UPGRADE_ERROR_WARN_IND:
                int returnCode = data.length >= 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : 0;
                send(OpCodes.UPGRADE_ERROR_WARN_RES, java.util.Arrays.copyOf(data, 2), false);
                mIsUpgrading = false;
                mListener.onUpgradeProcessError(ERROR_DEVICE, returnCode);
                break;
            default:
                break;
        }
    }

    private void continueFromResumePoint() {
        switch (mResumePoint) {
            case RESUME_POINT_DATA_TRANSFER:
                send(OpCodes.UPGRADE_START_DATA_REQ, new byte[0], false);
                break;
            case RESUME_POINT_VALIDATION:
                send(OpCodes.UPGRADE_IS_VALIDATION_DONE_REQ, new byte[0], false);
                break;
            case RESUME_POINT_TRANSFER_COMPLETE:
                mListener.askConfirmationFor(CONFIRMATION_TRANSFER_COMPLETE);
                break;
            case RESUME_POINT_IN_PROGRESS:
                mListener.askConfirmationFor(CONFIRMATION_IN_PROGRESS);
                break;
            case RESUME_POINT_COMMIT:
                mListener.askConfirmationFor(CONFIRMATION_COMMIT);
                break;
        }
    }

    private void sendNextData() {
        if (!mIsUpgrading || mBytesToSend <= 0 || mPosition >= mFile.length) {
            return;
        }
        int length = Math.min(DATA_CHUNK_LENGTH, Math.min(mBytesToSend, mFile.length - mPosition));
        boolean last = mPosition + length == mFile.length;
        byte[] data = new byte[1 + length];
        data[0] = (byte) (last ? 1 : 0);
        System.arraycopy(mFile, mPosition, data, 1, length);
        mPosition += length;
        mBytesToSend -= length;
        reportProgress();
        if (last) {
            send(OpCodes.UPGRADE_DATA, data, true);
            setResumePoint(RESUME_POINT_VALIDATION);
            send(OpCodes.UPGRADE_IS_VALIDATION_DONE_REQ, new byte[0], false);
        } else {
            mWaitingForTransmission = true;
            send(OpCodes.UPGRADE_DATA, data, true);
        }
    }

    /**
     * The share of the file sent, and the time left at the rate of this transfer so far.
     */
    private void reportProgress() {
        double percentage = mPosition * 100.0 / mFile.length;
        long elapsed = SystemClock.elapsedRealtime() - mStartTime;
        int sent = mPosition - mStartPosition;
        long remaining = sent > 0 ? elapsed * (mFile.length - mPosition) / sent : 0;
        mListener.onFileUploadProgress(percentage, remaining);
    }

    private void setResumePoint(int point) {
        mResumePoint = point;
        mListener.onResumePointChanged(point);
    }

    private void send(int opCode, byte[] data, boolean isData) {
        byte[] packet = new byte[3 + data.length];
        packet[0] = (byte) opCode;
        packet[1] = (byte) (data.length >> 8);
        packet[2] = (byte) data.length;
        System.arraycopy(data, 0, packet, 3, data.length);
        mListener.sendUpgradePacket(packet, isData);
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static int int32(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }
}
