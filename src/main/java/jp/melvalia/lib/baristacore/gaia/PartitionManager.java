/*
 * Splits a file's bytes into chunks of at most 48 bytes and hands them out one at a time through
 * its Listener, moving on only when the caller reports that the previous chunk was accepted.
 * prepareTransfer loads the file and signals readiness, startTransfer emits the first chunk, and
 * each continueTransfer call emits the next chunk or signals completion. A non-null mBytesFile
 * marks a transfer in progress; resetTransfer and error clear it, and continueTransfer needs a
 * prepared transfer.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.util.Log;

import java.io.File;

import jp.melvalia.lib.baristacore.util.Utils;

public class PartitionManager {
    private final String TAG = "PartitionManager";

    private final Listener mListener;
    /**
     * Holds the whole file contents. It is non-null while a transfer is active, which is what
     * makes a second prepareTransfer fail.
     */
    private byte[] mBytesFile;
    /**
     * Offset of the chunk most recently handed out.
     */
    private int mStartOffset = 0;
    private final int MAX_DATA_LENGTH = 48;

    /**
     * Bytes left from mStartOffset, including the current chunk; mBytesToSending is the length of
     * the last chunk handed out.
     */
    private int mBytesToSend = 0;
    private int mBytesToSending = 0;

    public interface Listener {
        void onTransferPrepared();
        void onTransferProgress(byte[] data);
        void onTransferFinished();
        void onTransferProcessError(String message);
    }

    public PartitionManager(Listener listener) {
        mListener = listener;
    }

    public void prepareTransfer(File file) {
        if (file == null) {
            error("File no set");
        } else if (mBytesFile != null) {
            error("Is already processing");
        } else {
            // reset transfer states
            resetTransfer();

            try {
                mBytesFile = Utils.getBytesFromFile(file);
            } catch (Exception e) {
                // Any read failure resets the state and reports the exception's message, which may
                // be null.
                error(e.getMessage());
                return;
            }

            mBytesToSend = mBytesFile.length;
            mListener.onTransferPrepared();
        }
    }

    public void startTransfer() {
        byte[] data = getNextDataPacket();
        if (data == null) {
            error("data is empty");
            return;
        }
        mListener.onTransferProgress(data);
    }

    public void continueTransfer() {
        // For a 100-byte file, chunks at offsets 0 and 48 are sent, then a 4-byte chunk at offset
        // 96; on the next ACK 100 − 96 ≤ 4, so the transfer finishes.
        boolean isFinishedTransfer = mBytesFile.length - mStartOffset <= mBytesToSending;
        if (isFinishedTransfer) {
            // finish file transfer
            // The reset comes before the listener, so the listener may start the next transfer.
            resetTransfer();
            mListener.onTransferFinished();
            return;
        }

        // update start offset
        mStartOffset += (mBytesToSending > 0 && (mBytesToSending + mStartOffset < mBytesFile.length))
                ? mBytesToSending : 0;

        // Update number of bytes left to send
        mBytesToSend -= mBytesToSending;
        // The remaining count is clamped at zero, then capped to the bytes left past the new
        // offset. For a 100-byte file after the first ACK, this gives offset 48 with 52 bytes
        // left.
        mBytesToSend = (mBytesToSend > 0) ? mBytesToSend : 0;

        // limit bytes to send to the remaining file length
        mBytesToSend = (mBytesToSend < (mBytesFile.length - mStartOffset) ?
                mBytesToSend : mBytesFile.length - mStartOffset);

        byte[] data = getNextDataPacket();
        if (data == null) {
            error("data is empty");
            return;
        }

        // Percentage of the bytes that come before the chunk about to be sent: 48 for the second
        // chunk of a 100-byte file.
        int progress = (mStartOffset * 100) / mBytesFile.length;
        Log.i(TAG, "progress: " + progress + "%");
        mListener.onTransferProgress(data);
    }

    /**
     * Clearing mBytesFile also lets a later prepareTransfer start again.
     */
    public void resetTransfer() {
        mBytesToSend = 0;
        mBytesToSending = 0;
        mStartOffset = 0;
        mBytesFile = null;
    }

    private byte[] getNextDataPacket()
    {
        // Takes the smaller of mBytesToSend and 48. When no bytes are left it returns null, which
        // callers turn into an error, as happens for an empty file.
        int numBytesToSend = (mBytesToSend < MAX_DATA_LENGTH ? mBytesToSend : MAX_DATA_LENGTH);
        if (numBytesToSend == 0)
        {
            return null;
        }

        byte[] data = new byte[numBytesToSend];

        System.arraycopy(mBytesFile, mStartOffset, data, 0, data.length);
        mBytesToSending = data.length;
        return data;
    }

    private void error(String message) {
        // The state is cleared before the listener runs, so the listener may prepare a new
        // transfer.
        resetTransfer();
        mListener.onTransferProcessError(message);
    }

}
