/*
 * Drives writing a file into a device storage partition over GAIA, pairing each request it sends
 * with a handler for its acknowledgement. startWritePartition loads the file through
 * PartitionManager, whose callback leads to a status request; a closed partition is then opened,
 * and the open ACK records the stream number and starts the chunk loop. Each successful
 * WRITE_STORAGE_PARTITION ACK advances the sequence number and asks PartitionManager for the next
 * chunk, and the finished callback closes the partition and reports success. The stream number and
 * sequence number are the state shared between the send and receive paths, and the close ACK
 * clears both.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaUtils;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.melvalia.lib.baristacore.util.Utils;

public class PartitionGaiaManager extends AGaiaManager implements PartitionManager.Listener {

    private final String TAG = "PartitionGaiaManager";

    private final PartitionManager manager;
    /**
     * Stream number from the open ACK; null means no stream is open, and write and close requests
     * are then dropped. It is held as a sign-extended int, but the (byte) casts used when sending
     * restore the byte as received: 0xF0 is stored as -16 and sent back as 0xF0.
     */
    private Integer streamNumber = null;
    /**
     * Sequence number of the next write. It is reset to 0 by the open and close ACKs and
     * incremented only by a successful write ACK, so each chunk's number counts the writes
     * acknowledged before it.
     */
    private long sequenceNumber = 0;

    public PartitionGaiaManager(Context context, int transportType) {
        super(transportType);
        identifier = AGaiaManager.PARTITION;

        manager = new PartitionManager(this);

        // The handler must implement PartitionGaiaManager.Listener, because myListener() casts
        // mListener to that type on every callback.
        mListener = new PartitionGaiaHandler(context);
        mVendor = 10;
    }

    private PartitionGaiaManager.Listener myListener() {
        return (PartitionGaiaManager.Listener) mListener;
    }

    /**
     * Start write partition
     */
    public void startWritePartition(File file) {
        // prepareTransfer calls onTransferPrepared synchronously on success, so the status request
        // goes out before the mounted-partitions request below. If preparation fails, the failure
        // is reported first and the mounted-partitions request is still sent.
        manager.prepareTransfer(file);
        getMountedPartitions();
    }

    /**
     * Abort write partition
     */
    public void abortWritePartition() {
        // The transfer state is cleared before closing, and the close itself is skipped when no
        // stream number is held.
        manager.resetTransfer();
        closeStoragePartition();
    }

    /**
     * Get mounted partitions
     */
    public void getMountedPartitions() {
        // GET_MOUNTED_PARTITIONS
        createRequest(createPacket(416));
    }
    /**
     * Get storage partition status
     */
    public void getStoragePartitionStatus() {
        // GET_STORAGE_PARTITION_STATUS
        GaiaPacket packet = createPacket(1552,
                new byte[]{1, 1});
        createRequest(packet);
    }

    /**
     * Open storage partition
     */
    public void openStoragePartition() {
        // Opens in PFS_MODE.OVERWRITE; the ACK returns the stream number that every later write
        // and close needs.
        byte[] payload = new byte[]{
                1,
                1,
                PFS_MODE.OVERWRITE
        };
        // OPEN_STORAGE_PARTITION
        GaiaPacket packet = createPacket(1553, payload);
        createRequest(packet);
    }

    /**
     * Write storage partition
     * @param data data for send
     */
    public void writeStoragePartition(byte[] data) {
        if (streamNumber == null) {
            Log.i(TAG, "No stream number, ignored writeStoragePartition");
            return;
        }
        // The five-byte header is the stream byte followed by the sequence number in big-endian
        // order, so sequence 258 gives 00 00 01 02. Only the low 32 bits of the long are sent.
        byte[] numbers = new byte[]{
                (byte) streamNumber.intValue(),
                (byte) ((sequenceNumber & 0xFF000000L) >> 24),
                (byte) ((sequenceNumber & 0x00FF0000L) >> 16),
                (byte) ((sequenceNumber & 0x0000FF00L) >> 8),
                (byte) ((sequenceNumber & 0x000000FFL) >> 0)
        };

        // The header is followed by the chunk; with PartitionManager's 48-byte chunks the payload
        // is at most 53 bytes.
        byte[] payload = new byte[numbers.length + data.length];
        System.arraycopy(numbers, 0, payload, 0, numbers.length);
        System.arraycopy(data, 0, payload, numbers.length, data.length);

        // WRITE_STORAGE_PARTITION
        GaiaPacket packet = createPacket(1557, payload);
        createRequest(packet);
    }

    /**
     * Close storage partition
     */
    public void closeStoragePartition() {
        if (streamNumber == null) {
            Log.i(TAG, "No stream number, ignored closeStoragePartition");
            return;
        }

        byte[] payload = new byte[]{(byte) streamNumber.intValue()};

        // CLOSE_STORAGE_PARTITION
        GaiaPacket packet = createPacket(1560, payload);
        createRequest(packet);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        Log.i(TAG, "ACK " + GaiaUtils.getGAIACommandToString(packet.getCommand())
                + ": Successful");

        // ACKs for commands other than these five are only logged.
        switch (packet.getCommand()) {
            case 416: { // GET_MOUNTED_PARTITIONS
                receiveGetMountedPartitionsACK(packet);
            } break;
            case 1552: { // GET_STORAGE_PARTITION_STATUS
                receiveGetStoragePartitionStatusACK(packet);
            } break;
            case 1553: { // OPEN_STORAGE_PARTITION
                receiveOpenStoragePartitionACK(packet);
            } break;
            case 1557: { // WRITE_STORAGE_PARTITION
                receiveWriteStoragePartitionACK(packet);
            } break;
            case 1560: { // CLOSE_STORAGE_PARTITION
                receiveCloseStoragePartitionACK(packet);
            } break;
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(TAG, "ACK " + GaiaUtils.getGAIACommandToString(packet.getCommand())
                + " Unsuccessful : "
                + GAIA.getStatusToString(packet.getStatus()));

        // Only a failed write ends the transfer here, by resetting PartitionManager and reporting
        // failure. Failures of other commands are only logged.
        switch (packet.getCommand()) {
            case 1557: { // WRITE_STORAGE_PARTITION
                manager.resetTransfer();
                myListener().onWritePartitionFailure();
            } break;
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        Log.w(TAG, "hasNotReceivedAcknowledgementPacket");
    }

    @Override
    public void onTransferPrepared() {
        Utils.LogDebug(TAG, "onTransferPrepared");
        getStoragePartitionStatus();
    }

    @Override
    public void onTransferProgress(byte[] data) {
        Utils.LogDebug(TAG, "onTransferProgress");
        writeStoragePartition(data);
    }

    @Override
    public void onTransferFinished() {
        Utils.LogDebug(TAG, "onTransferFinished");
        // Close is requested before success is reported; the stream number is cleared only when
        // the close ACK arrives.
        closeStoragePartition();
        myListener().onWritePartitionSuccess();
    }

    @Override
    public void onTransferProcessError(String message) {
        Utils.LogDebug(TAG, "onTransferProcessError: " + message);
        // This is also reached when preparation fails before any stream is open; the close is then
        // skipped and only the failure is reported.
        closeStoragePartition();
        myListener().onWritePartitionFailure();
    }

    /**
     * Receive GET_MOUNTED_PARTITIONS ACK
     * @param packet gaia packet
     */
    private void receiveGetMountedPartitionsACK(GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        if (payload.length < 2) {
            Log.w(TAG, "Invalid packet: GetMountedPartitionsACK");
            return;
        }

        // payload[1] is sign-extended, so a byte of 0x80 reaches the listener as -128.
        final int mapPresent = payload[1];
        myListener().onGetMountedPartitions(mapPresent);
    }

    /**
     * Receive GET_STORAGE_PARTITION_STATUS ACK
     * @param packet gaia packet
     */
    private void receiveGetStoragePartitionStatusACK(GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        if (payload.length < 9) {
            Log.w(TAG, "Invalid packet: GetStoragePartitionStatusACK");
            return;
        }

        // Bytes 1 to 8 hold the type, flags and state, a 32-bit big-endian size and the open flag.
        // The three single bytes are sign-extended when they are passed as ints.
        byte type = payload[1];
        byte flags = payload[2];
        byte state = payload[3];
        // Masking each byte with 0xFF keeps the size unsigned: 00 01 00 00 gives 65536, and FF FF
        // FF FF gives 4294967295 rather than -1.
        long size = ((long) (payload[4] & 0xFF) << 24)
                    |   ((long) (payload[5] & 0xFF) << 16)
                    |   ((long) (payload[6] & 0xFF) << 8)
                    |   ((long) (payload[7] & 0xFF) << 0);
        // Any value other than 1 counts as closed.
        boolean isOpen = payload[8] == 1;
        myListener().onGetStoragePartitionStatus(type, flags, state, size, isOpen);

        // Open is requested only when the partition reports closed. The transfer itself starts
        // only from the open ACK. A partition open under a stream that this manager did not open
        // takes none of its writes, so the transfer fails.
        if (!isOpen) {
            openStoragePartition();
        } else if (streamNumber == null) {
            manager.resetTransfer();
            myListener().onWritePartitionFailure();
        }
    }

    /**
     * Receive OPEN_STORAGE_PARTITION ACK
     * @param packet gaia packet
     */
    private void receiveOpenStoragePartitionACK(GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        if (payload.length < 2) {
            Log.w(TAG, "Invalid packet: OpenStoragePartitionACK");
            // A short open ACK aborts the whole transfer. The close inside abort is skipped unless
            // a stream number is still held.
            abortWritePartition();
            return;
        }

        byte streamNumber = payload[1];
        this.streamNumber = (int) streamNumber;
        // The sequence restarts at 0 for the new stream before startTransfer sends the first
        // chunk.
        this.sequenceNumber = 0;
        Utils.LogDebug(TAG, "Updated the stream number: " + streamNumber);

        // For an empty file, startTransfer reports an error, and onTransferProcessError then
        // closes the stream that was just opened.
        manager.startTransfer();
    }

    /**
     * Receive WRITE_STORAGE_PARTITION ACK
     * @param packet gaia packet
     */
    private void receiveWriteStoragePartitionACK(GaiaPacket packet) {
        // The ACK payload is not checked. The number is incremented before continueTransfer sends
        // the next chunk, so that chunk carries the new value.
        sequenceNumber++;
        manager.continueTransfer();
    }

    /**
     * Receive CLOSE_STORAGE_PARTITION ACK
     * @param packet gaia packet
     */
    private void receiveCloseStoragePartitionACK(GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        if (payload.length < 2) {
            Log.w(TAG, "Invalid packet: CloseStoragePartitionACK");
            return;
        }

        byte streamNumber = payload[1];
        // The stream number in the ACK is only logged and is not compared with the stored one.
        this.streamNumber = null;
        this.sequenceNumber = 0;
        Utils.LogDebug(TAG, "Clear the stream number: " + streamNumber);
    }

    /**
     * Specifies the type of partition
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PARTITION_TYPE {
        byte UNUSED = 0x00;
        byte FILESYSTEM = 0x01;
        byte PS = 0x02;
        byte RAW_SERIAL = 0x03;
    }

    /**
     * Specifies the memory type
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MEMORY_TYPE {
        byte INTERNAL_FLASH = 0x00;
        byte EXTERNAL_SQIF = 0x01;
    }

    /**
     * Available modes when open PS
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PFS_MODE {
        byte READ = 0x00;
        /**
         * OVERWRITE is the mode that openStoragePartition sends.
         */
        byte OVERWRITE = 0x02;
    }

    /**
     * State of partition
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PARTITION_STATE {
        byte VALID = 0x00;
        byte INCOMPLETE = 0x01;
        byte INVALID = 0x02;
    }

    /**
     * Interface of listeners about messages to the partition
     */
    public interface Listener extends AGaiaManager.Listener {
        /**
         * map receives payload[1] of the mounted-partitions ACK.
         */
        void onGetMountedPartitions(int map);

        /**
         * This is called for each status ACK of at least 9 bytes, before the open-or-fail
         * decision. usedSpace carries the 32-bit size field.
         */
        void onGetStoragePartitionStatus(int type, int flags, int state, long usedSpace, boolean isOpen);

        void onWritePartitionSuccess();

        void onWritePartitionFailure();
    }

}
