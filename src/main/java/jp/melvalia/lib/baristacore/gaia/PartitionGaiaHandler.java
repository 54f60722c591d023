/*
 * Implements the partition listener by writing each callback's values to the Android log under TAG
 * and doing nothing else. The two raw-packet callbacks are empty, and the stored Context is kept
 * but never read.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

public class PartitionGaiaHandler implements PartitionGaiaManager.Listener {
    private static final String TAG = "PartitionGaiaHandler";

    @SuppressWarnings("unused")
    private Context context;

    public PartitionGaiaHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onGetMountedPartitions(int partitionsBitmap) {
        Log.i(TAG, "== MountedPartitions ==");
        Log.i(TAG, "partitionsBitmap: " + partitionsBitmap);
        Log.i(TAG, "============================");
    }

    /**
     * Each argument is logged on its own line between banner lines, so one status report spans
     * seven log entries.
     */
    @Override
    public void onGetStoragePartitionStatus(int memoryType, int partition, int perfKey,
            long partitionSize, boolean mounted) {
        Log.i(TAG, "== StoragePartitionStatus ==");
        Log.i(TAG, "memoryType: " + memoryType);
        Log.i(TAG, "partitionIndex: " + partition);
        Log.i(TAG, "typeOfIndex: " + perfKey);
        Log.i(TAG, "partitionSize: " + partitionSize);
        Log.i(TAG, "mountedState: " + mounted);
        Log.i(TAG, "============================");
    }

    @Override
    public void onWritePartitionSuccess() {
        Log.i(TAG, "onWritePartitionSuccess");
    }

    @Override
    public void onWritePartitionFailure() {
        Log.i(TAG, "onWritePartitionFailure");
    }

    /**
     * Raw acknowledgement and packet bytes are ignored; only the parsed callbacks above produce
     * output.
     */
    @Override
    public void confirmGAIAPacket(byte[] ackPacket) { }

    @Override
    public void onGAIAPacketReceived(byte[] packet) { }
}
