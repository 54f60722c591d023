/*
 * Holds the state that both link services report and delivers every report as a Message to each
 * registered Handler. setState and setReady tie ready to the connection: any state other than
 * connected clears it, so the link is ready only between setReady and the next state change.
 */
package jp.melvalia.lib.baristacore.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the GAIA link services share: their handlers, the state they report and the adapter.
 */
abstract class GaiaLinkService extends Service implements BluetoothGaia {
    static final int MESSAGE_CONNECTION_STATE = 0;
    static final int MESSAGE_GAIA_PACKET = 3;
    static final int MESSAGE_GAIA_READY = 4;

    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;

    /**
     * A copy-on-write set lets report iterate while handlers are added or removed from other
     * threads; adding the same handler twice keeps one entry.
     */
    private final Set<Handler> handlers = new CopyOnWriteArraySet<>();
    /**
     * Volatile because link threads write these fields while callers read them without the lock.
     */
    volatile int state = STATE_DISCONNECTED;
    volatile boolean ready = false;

    @Override
    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    @Override
    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    @Override
    public boolean isGaiaReady() {
        return ready;
    }

    @Override
    public void onDestroy() {
        // Destroying the service closes any open link first.
        disconnectDevice();
        super.onDestroy();
    }

    BluetoothAdapter getAdapter() {
        return ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    void setState(int newState) {
        state = newState;
        if (newState != STATE_CONNECTED) {
            ready = false;
        }
        // Reported even when the state is unchanged, so handlers may see the same state twice.
        report(MESSAGE_CONNECTION_STATE, newState);
    }

    void setReady() {
        ready = true;
        report(MESSAGE_GAIA_READY, null);
    }

    void report(int what, Object obj) {
        for (Handler handler : handlers) {
            // Each handler gets its own message, delivered on the thread of that handler's Looper.
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
