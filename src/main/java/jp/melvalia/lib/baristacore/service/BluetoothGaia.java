package jp.melvalia.lib.baristacore.service;

import android.os.Handler;

/**
 * A GAIA link to one device. Each added handler receives the link's messages: what 0 connection
 * state (obj Integer: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting), 3 a GAIA packet
 * (obj byte[]), 4 GAIA ready.
 */
public interface BluetoothGaia {
    void addHandler(Handler handler);

    void removeHandler(Handler handler);

    void connectToDevice(String address);

    void disconnectDevice();

    boolean isGaiaReady();

    boolean sendGAIAPacket(byte[] packet);
}
