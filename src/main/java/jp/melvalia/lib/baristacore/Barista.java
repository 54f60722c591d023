/*
 * Holds one shared SDK instance together with process-wide static settings: the feature bitmask,
 * vendor id, background flag and service notification. create() records the service class and
 * replaces the instance; the chained setters then fill in the settings and register listeners on
 * that instance's receiver. The static connect and stop methods need background mode and a service
 * class, then activate or deactivate the instance's receiver and pass an action to BaristaService.
 */
package jp.melvalia.lib.baristacore;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Iterator;
import java.util.Map;

import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.model.Preference;

/**
 * Entry point for the SDK
 */
public class Barista {

    /**
     * Each instance owns its own receiver, and the static methods reach only the receiver of the
     * instance most recently returned by create().
     */
    private BaristaReceiver receiver = new BaristaReceiver();
    /**
     * Stays null until create() runs, so create() has to come before connect, connectGAIA,
     * connectBasicProfiles or stop, because those dereference it.
     */
    private static Barista self = null;

    /**
     * Flags are only ever ORed in and never cleared, so they add up across withFeatures calls;
     * listener keys BASICS (0x01) and VENDOR (0x10) give 0x11.
     */
    public static int features = 0;
    public static Integer vendorId = null;

    public final static int BASICS = 0x01;
    public final static int UPGRADE = 0x02;
    public final static int EQUALIZER = 0x04;
    public final static int PARTITION = 0x08;
    public final static int VENDOR = 0x10;

    public static Boolean backgroundMode = false;
    public static Notification serviceNotification = null;

    public static Barista instance() {
        return self;
    }

    public static Barista create(Class serviceClass) {

        BaristaService.serviceClass = serviceClass;

        self = new Barista();

        return self;
    }

    public Barista withFeatures(Map<Integer, BaristaAPI.Listener> listenerMap) {
        Iterator<Integer> iterator = listenerMap.keySet().iterator();
        while (iterator.hasNext()) {
            // Each map key is treated as a bit flag, so a key such as 0x03 turns on both BASICS
            // and UPGRADE.
            Barista.features |= iterator.next();
        }

        // initialize receiver
        receiver.registerListeners(listenerMap);

        return this;
    }

    public Barista setVendorID(int vendorID) {
        Barista.vendorId = vendorID;

        return this;
    }

    public Barista setBackgroundMode(Notification notification) {
        // No code here sets the flag back to false, so after one call it stays on for the process.
        backgroundMode = true;
        serviceNotification = notification;

        return this;
    }

    public Barista start(Context context) {

        // Unlike the static connect methods, start checks only the service class and not
        // background mode.
        if (BaristaService.serviceClass == null) {
            throw new IllegalStateException("Service Class not set");
        }

        // This instance's receiver, the one withFeatures() set up, is activated.
        receiver.activate(context);

        return this;
    }

    public Barista debug(Boolean enableDebug) {
        Preference.DEBUG = enableDebug;

        return this;
    }


    /***************************************************
     * Static method for connect
     */

    public static void connect(Context context, BluetoothDevice device) {

        // The check throws before the receiver is touched, so a failed precondition leaves the
        // receiver unchanged.
        checkStartServiceCondition();

        self.receiver.activate(context);

        BaristaService.performActionConnect(context, device);
    }

    public static void connectGAIA(Context context, BluetoothDevice device) {

        checkStartServiceCondition();

        self.receiver.activate(context);

        BaristaService.performActionConnectGAIA(context, device);
    }

    public static void connectBasicProfiles(Context context, BluetoothDevice device) {

        checkStartServiceCondition();

        self.receiver.activate(context);

        BaristaService.performActionConnectBasicProfiles(context, device);
    }

    public static void stop(Context context) {

        checkStartServiceCondition();

        // The receiver is deactivated before the disconnect action is sent to the service.
        self.receiver.deactivate(context);
        BaristaService.performActionDisconnect(context);
    }

    public static boolean isGaiaConnected(Context context) {
        // The && chain stops at the first false, so a null GaiaLink instance is never asked
        // isConnected().
        return BaristaService.isServiceWorking(context) &&
                GaiaLink.getInstance() != null &&
                GaiaLink.getInstance().isConnected();
    }


    /*
     *  Utilities
     */

    private static void checkStartServiceCondition() {
        if (!backgroundMode) {
            throw new IllegalStateException("Not in background mode");
        }

        if (BaristaService.serviceClass == null) {
            throw new IllegalStateException("Service Class not set");
        }
    }

    public @interface Features {
    }
}
