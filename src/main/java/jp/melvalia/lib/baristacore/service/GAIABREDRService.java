/*
 * Opens an RFCOMM socket to the device and carries GAIA packets over it. connectToDevice starts a
 * thread that connects, marks the link connected and ready, and then stays in read, which splits
 * the incoming bytes into frames for the handlers. socket and output are shared between that
 * thread and callers and are changed under the service's lock. The link ends when reading stops or
 * when disconnectDevice closes it; either way closeLink resets the state.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * GAIA over an RFCOMM socket. Connecting runs on a thread of its own, and a reader thread cuts
 * what arrives into whole GAIA frames.
 */
public class GAIABREDRService extends GaiaLinkService {
    private static final String TAG = "GAIABREDRService";
    static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

    private final IBinder binder = new LocalBinder();
    /**
     * The socket of the current link. read compares its own socket with this one to know whether
     * the link it served is still current.
     */
    private BluetoothSocket socket;
    private OutputStream output;

    public class LocalBinder extends Binder {
        public GAIABREDRService getService() {
            return GAIABREDRService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Does nothing while a link is up or being made.
     */
    @Override
    public synchronized void connectToDevice(String address) {
        if (state != STATE_DISCONNECTED) {
            return;
        }
        final BluetoothDevice device = getAdapter().getRemoteDevice(address);
        setState(STATE_CONNECTING);
        // Connecting blocks, so it runs off the caller's thread. The state is already CONNECTING,
        // so further calls return early.
        new Thread(() -> connect(device), TAG).start();
    }

    private void connect(BluetoothDevice device) {
        BluetoothSocket newSocket = null;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(GAIA_UUID);
            // Blocks until the socket connects or fails with IOException.
            newSocket.connect();
            InputStream input = newSocket.getInputStream();
            synchronized (this) {
                socket = newSocket;
                output = newSocket.getOutputStream();
            }
            setState(STATE_CONNECTED);
            // Ready follows straight after connected, because no further setup is done before GAIA
            // packets can be sent.
            setReady();
            // The connecting thread becomes the reader and stays here until the link ends.
            read(newSocket, input);
        } catch (IOException e) {
            Log.w(TAG, "connect failed: " + e.getMessage());
            // A socket that was made but never stored is closed here, since closeLink would not
            // see it.
            if (newSocket != null && socket == null) {
                close(newSocket);
            }
            synchronized (this) {
                // The state returns to DISCONNECTED only when no link was stored.
                if (socket == null) {
                    setState(STATE_DISCONNECTED);
                }
            }
        }
    }

    /**
     * Reads until the link ends; frames may arrive in pieces or several at once.
     */
    private void read(BluetoothSocket linkSocket, InputStream input) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = input.read(buffer)) != -1) {
                pending.write(buffer, 0, count);
                byte[] bytes = pending.toByteArray();
                int start = 0;
                // At least four bytes are needed before the length can be read from offsets 2 and
                // 3. Example: 3 stray bytes, a 12-byte frame, then 5 bytes of the next frame.
                // start skips to 3, bytes 3 to 14 are reported, and start becomes 15. The last 5
                // bytes are kept if their frame is longer than 5.
                while (bytes.length - start >= 4) {
                    // Bytes before a start-of-frame marker are dropped one at a time.
                    if ((bytes[start] & 0xFF) != GaiaPacketBREDR.SOF) {
                        start++;
                        continue;
                    }
                    int length = GaiaPacketBREDR.frameLength(bytes[start + 2], bytes[start + 3]);
                    if (bytes.length - start < length) {
                        break;
                    }
                    byte[] frame = Arrays.copyOfRange(bytes, start, start + length);
                    Utils.LogDebug(TAG, "received " + Utils.getStringFromBytes(frame));
                    report(MESSAGE_GAIA_PACKET, frame);
                    start += length;
                }
                // Only the unused tail is carried into the next read.
                pending.reset();
                pending.write(bytes, start, bytes.length - start);
            }
        } catch (IOException e) {
            Log.w(TAG, "link lost: " + e.getMessage());
        }
        synchronized (this) {
            // The link is closed only if it is still this thread's; if disconnectDevice has
            // already closed it, or a newer link has replaced it, nothing is touched.
            if (socket == linkSocket) {
                closeLink();
            }
        }
    }

    @Override
    public synchronized void disconnectDevice() {
        if (socket != null) {
            closeLink();
        }
    }

    private void closeLink() {
        // Callers hold the lock, and socket must not be null here.
        close(socket);
        socket = null;
        output = null;
        setState(STATE_DISCONNECTED);
    }

    private static void close(BluetoothSocket linkSocket) {
        try {
            // The output stream is closed before the socket; an IOException is logged and not
            // passed on.
            linkSocket.getOutputStream().close();
            linkSocket.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized boolean sendGAIAPacket(byte[] packet) {
        if (output == null || !ready) {
            return false;
        }
        try {
            output.write(packet);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + e.getMessage());
            // A failed write leaves the link up; only the reader or disconnectDevice ends it.
            return false;
        }
    }
}
