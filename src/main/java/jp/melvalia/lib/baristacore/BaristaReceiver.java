/*
 * Turns local broadcasts into typed listener callbacks. activate registers this receiver with
 * LocalBroadcastManager for five actions, and onReceive routes each intent by its action, then by
 * integer ids carried in its extras, to a handler. Each handler unpacks the params Bundle and
 * calls the listener stored under a category key (Barista.BASICS, EQUALIZER, UPGRADE or VENDOR) in
 * the map handed to registerListeners. The two packet actions instead go to every listener in that
 * map. The map must be set before broadcasts arrive, and deactivate unregisters the receiver so a
 * later activate can register it again.
 */
package jp.melvalia.lib.baristacore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

/**
 * onReceive is final, so routing cannot be changed by a subclass; callers in this package control
 * delivery only through activate and deactivate.
 */
public class BaristaReceiver extends BroadcastReceiver {

    /**
     * Action strings are matched exactly by the switch in onReceive, so a sender must use these
     * constants verbatim for its broadcast to be handled.
     */
    public static final String ACTION_HANDLE_RESPONSE = "jp.melvalia.barista.ACTION_HANDLE_RESPONSE";

    public static final String ACTION_HANDLE_NOTIFICATION = "jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION";

    public static final String ACTION_CONFIRM_PACKET = "jp.melvalia.barista.ACTION_CONFIRM_PACKET";

    public static final String ACTION_RECEIVE_PACKET = "jp.melvalia.barista.ACTION_RECEIVE_PACKET";

    public static final String ACTION_UPGRADE_MESSAGE = "jp.melvalia.barista.ACTION_UPGRADE_MESSAGE";

    /**
     * Key of the Bundle extra from which handlers read their named values; when it is absent, each
     * handler falls back to its own defaults.
     */
    public static final String EXTRA_PARAMS = "jp.melvalia.barista.EXTRA_PARAMS";

    public static final String EXTRA_PACKET = "jp.melvalia.barista.EXTRA_PACKET";

    /**
     * Read with a default of -1, which matches no case, so an intent without this extra reaches no
     * command handler.
     */
    public static final String EXTRA_GAIA_COMMAND = "jp.melvalia.barista.EXTRA_GAIA_COMMAND";

    public static final String EXTRA_GAIA_EVENT = "jp.melvalia.barista.EXTRA_GAIA_EVENT";

    public static final String EXTRA_GAIAEX_COMMAND = "jp.melvalia.barista.EXTRA_GAIAEX_COMMAND";

    public static final String EXTRA_GAIAEX_EVENT = "jp.melvalia.barista.EXTRA_GAIAEX_EVENT";

    public static final String EXTRA_UPGRADE_MESSAGE = "jp.melvalia.barista.EXTRA_UPGRADE_MESSAGE";

    /**
     * Maps a category key to its listener; it stays null until registerListeners runs, and every
     * lookup and packet fan-out reads it without a null check.
     */
    private Map<Integer, BaristaAPI.Listener> listeners = null;

    /**
     * Non-null exactly while the receiver is registered, so it doubles as the registration flag
     * for activate and deactivate.
     */
    private IntentFilter filter = null;

    /**
     * Registers at most once: a second call while filter is set does nothing, which avoids a
     * duplicate registration of the same receiver.
     */
    void activate(Context context) {
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction(ACTION_HANDLE_RESPONSE);
            filter.addAction(ACTION_HANDLE_NOTIFICATION);
            filter.addAction(ACTION_CONFIRM_PACKET);
            filter.addAction(ACTION_RECEIVE_PACKET);
            filter.addAction(ACTION_UPGRADE_MESSAGE);
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(this, filter);
        }
    }

    /**
     * Does nothing if activate was never called or the receiver is already unregistered.
     */
    void deactivate(Context context) {
        if (filter != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(this);
            // Clearing the flag lets a later activate build a fresh filter and register again.
            filter = null;
        }
    }

    /**
     * Delivery comes only through the local filter, so the action is one of the five constants.
     * Anything else is ignored.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case ACTION_HANDLE_RESPONSE:
                handleCommandResponse(intent);
                break;

            case ACTION_HANDLE_NOTIFICATION:
                handleEventNotification(intent);
                break;

            case ACTION_CONFIRM_PACKET:
                handleConfirmPacket(intent);
                break;

            case ACTION_RECEIVE_PACKET:
                handleReceivePacket(intent);
                break;

            case ACTION_UPGRADE_MESSAGE:
                handleUpgradeMessage(intent);
                break;

            default:
                break;
        }
    }

    /**
     * The map is kept by reference, not copied, so later changes the caller makes to it are seen
     * here, and unregisterListeners clears the caller's own map.
     */
    public void registerListeners(Map<Integer, BaristaAPI.Listener> listeners) {
        this.listeners = listeners;
    }

    public void unregisterListeners() {
        if (this.listeners != null) {
            // Clearing leaves the field non-null, so lookups keep working and simply find no
            // listener.
            this.listeners.clear();
        }
    }

    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    public void unregisterListener(Integer id) {
        if (this.listeners != null) {
            this.listeners.remove(id);
        }
    }

    /**
     * Returns null when nothing is registered under Barista.BASICS; a listener stored there that
     * does not implement BasicsListener throws ClassCastException on this cast.
     */
    private BaristaAPI.BasicsListener basicsListener() {
        BaristaAPI.BasicsListener l = null;
        BaristaAPI.Listener listener = this.listeners.get(Barista.BASICS);
        if (listener != null) l = (BaristaAPI.BasicsListener) listener;
        return l;
    }

    /**
     * Same lookup and cast rule as basicsListener, keyed by Barista.EQUALIZER.
     */
    private BaristaAPI.EqualizerListener equalizerListener() {
        BaristaAPI.EqualizerListener l = null;
        BaristaAPI.Listener listener = this.listeners.get(Barista.EQUALIZER);
        if (listener != null) l = (BaristaAPI.EqualizerListener) listener;
        return l;
    }

    /**
     * Same lookup and cast rule as basicsListener, keyed by Barista.UPGRADE.
     */
    private BaristaAPI.UpgradeListener upgradeListener() {
        BaristaAPI.UpgradeListener l = null;
        BaristaAPI.Listener listener = this.listeners.get(Barista.UPGRADE);
        if (listener != null) l = (BaristaAPI.UpgradeListener) listener;
        return l;
    }

    /**
     * Same lookup and cast rule, keyed by Barista.PARTITION; no handler here calls it.
     */
    private BaristaAPI.PartitionListener partitionListener() {
        BaristaAPI.PartitionListener l = null;
        BaristaAPI.Listener listener = this.listeners.get(Barista.PARTITION);
        if (listener != null) l = (BaristaAPI.PartitionListener) listener;
        return l;
    }

    /**
     * Same lookup and cast rule as basicsListener, keyed by Barista.VENDOR.
     */
    private BaristaAPI.VendorListener vendorListener() {
        BaristaAPI.VendorListener l = null;
        BaristaAPI.Listener listener = this.listeners.get(Barista.VENDOR);
        if (listener != null) l = (BaristaAPI.VendorListener) listener;
        return l;
    }

    /**
     * Runs two independent switches on the same intent, so one response can reach both a basics or
     * equalizer handler and the vendor handler if both extras are set.
     */
    private void handleCommandResponse(Intent intent) {
        int id = intent.getIntExtra(EXTRA_GAIA_COMMAND, -1);

        // Basics and equalizer commands
        switch (id) {
            // Ids not listed fall to the default case and are dropped without any callback.
            case 768:
                handleGetApiVersionResponse(intent);
                break;

            case 772:
                handleGetApplicationVersionResponse(intent);
                break;

            case 647:
                handleGetLedControlResponse(intent);
                break;

            case 519:
                handleSetLedControlResponse(intent);
                break;

            case 658:
                handleGetAudioPromptLanguageResponse(intent);
                break;

            case 530:
                handleSetAudioPromptLanguageResponse(intent);
                break;

            case 660:
                handleGetEQControlResponse(intent);
                break;

            case 532:
                handleSetEQControlResponse(intent);
                break;

            case 661:
                handleGetBassBoostResponse(intent);
                break;

            case 533:
                handleSetBassBoostResponse(intent);
                break;

            case 662:
                handleGet3DEnhancementControlResponse(intent);
                break;

            case 534:
                handleSet3DEnhancementControlResponse(intent);
                break;

            case 672:
                handleGetUserEQControlResponse(intent);
                break;

            case 544:
                handleSetUserEQControlResponse(intent);
                break;

            case 666:
                handleGetEQParameterResponse(intent);
                break;

            case 538:
                handleSetEQParameterResponse(intent);
                break;

            case 770:
                handleGetCurrentBatteryLevelResponse(intent);
                break;

            default:
                break;
        }

        // Barista Vendor Extension Protocol
        int idEx = intent.getIntExtra(EXTRA_GAIAEX_COMMAND, -1);
        // The vendor id is read from its own extra; only 0 is handled, and an absent extra gives
        // -1, which is ignored.
        switch (idEx) {
            case 0:
                handleReceiveVendorResponse(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Like handleCommandResponse, the event id and the vendor id are checked separately, so both
     * handlers may fire for one intent.
     */
    private void handleEventNotification(Intent intent) {
        int id = intent.getIntExtra(EXTRA_GAIA_EVENT, -1);

        // Barista Basics Protocol
        switch (id) {
            // Both ids lead to the same battery handler, which reads the same "Level" key.
            case 3:
            case 4:
                handleBatteryEventNotification(intent);
                break;

            case 11:
                handleUserActionEventNotification(intent);
                break;

            default:
                break;
        }

        // Barista Vendor Extension Protocol
        int idEx = intent.getIntExtra(EXTRA_GAIAEX_COMMAND, -1);
        // Only a value of 0 in this extra forwards the bytes as a vendor notification; -1 or any
        // other value is ignored.
        switch (idEx) {
            case 0:
                handleReceiveVendorNotification(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Every registered listener gets the packet, whatever its category key, in the map's iteration
     * order; the packet is null when the extra is missing.
     */
    private void handleConfirmPacket(Intent intent) {
        byte[] packet = intent.getByteArrayExtra(EXTRA_PACKET);

        for (Map.Entry<Integer, BaristaAPI.Listener> entry : this.listeners.entrySet()) {
            BaristaAPI.Listener listener = entry.getValue();
            listener.onConfirmPacket(packet);
        }
    }

    /**
     * Same fan-out as handleConfirmPacket, but calling onReceivePacket on each listener.
     */
    private void handleReceivePacket(Intent intent) {
        byte[] packet = intent.getByteArrayExtra(EXTRA_PACKET);

        for (Map.Entry<Integer, BaristaAPI.Listener> entry : this.listeners.entrySet()) {
            BaristaAPI.Listener listener = entry.getValue();
            listener.onReceivePacket(packet);
        }
    }

    /**
     * The message type selects one of five upgrade callbacks; -1 from an absent extra, or any
     * value outside 0 to 4, is dropped.
     */
    private void handleUpgradeMessage(Intent intent) {
        int type = intent.getIntExtra(EXTRA_UPGRADE_MESSAGE, -1);

        switch (type) {
            case 0:
                handleUpgradeFinished(intent);
                break;

            case 1:
                handleUpgradeRequestConfirmation(intent);
                break;

            case 2:
                handleUpgradeStepHasChanged(intent);
                break;

            case 3:
                handleUpgradeError(intent);
                break;

            case 4:
                handleUpgradeProgress(intent);
                break;

            default:
                break;
        }
    }

    private void handleGetApiVersionResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // A missing Bundle gives 0.0.0, and a Bundle missing a key also gives 0 for that part,
        // because Bundle.getInt defaults to 0.
        int major = (params != null) ? params.getInt("VersionPart1") : 0;
        int minor = (params != null) ? params.getInt("VersionPart2") : 0;
        int patch = (params != null) ? params.getInt("VersionPart3") : 0;

        BaristaAPI.BasicsListener listener = basicsListener();
        if (listener != null)
            listener.onGetApiVersion(major, minor, patch);
    }

    private void handleGetApplicationVersionResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // Unlike most handlers, no callback happens at all without a Bundle; with one, version is
        // null if "Payload" is absent.
        if (params != null) {
            byte[] version = params.getByteArray("Payload");

            BaristaAPI.BasicsListener listener = basicsListener();
            if (listener != null)
                listener.onGetApplicationVersion(version);
        }
    }

    private void handleGetLedControlResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // A missing Bundle or a missing "Enable" key both report false.
        boolean enable = (params != null) && params.getBoolean("Enable");

        BaristaAPI.BasicsListener listener = basicsListener();
        if (listener != null)
            listener.onGetLedControl(enable);
    }

    private void handleSetLedControlResponse(Intent intent) {
        BaristaAPI.BasicsListener listener = basicsListener();
        if (listener != null)
            listener.onSetLedControl();
    }

    private void handleGetAudioPromptLanguageResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // Absent data reports language number 0, which cannot be told apart from a real 0.
        int num = (params != null) ? params.getInt("Number") : 0;

        BaristaAPI.BasicsListener listener = basicsListener();
        if (listener != null)
            listener.onGetAudioPromptLanguage(num);
    }

    private void handleSetAudioPromptLanguageResponse(Intent intent) {
        BaristaAPI.BasicsListener listener = basicsListener();
        if (listener != null)
            listener.onSetAudioPromptLanguage();
    }

    private void handleUserActionEventNotification(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        int actionId = (params != null) ? params.getInt("ActionId") : 0;

        // Only positive ids are forwarded, so a missing Bundle or key (0) and any negative id
        // produce no callback.
        if (actionId > 0) {
            BaristaAPI.BasicsListener listener = basicsListener();
            if (listener != null)
                listener.onUserActionNotification(actionId);
        }
    }

    private void handleBatteryEventNotification(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        int level = (params != null) ? params.getInt("Level") : 0;

        // Only positive levels are forwarded; a missing Bundle or key gives 0, which is dropped
        // rather than reported as empty.
        if (level > 0) {
            BaristaAPI.BasicsListener listener = basicsListener();
            if (listener != null)
                listener.onBatteryLevelUpdate(level);
        }
    }

    private void handleGetEQControlResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // Absent data reports false, like the other Enable-based getters.
        boolean enable = (params != null) && params.getBoolean("Enable");

        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onGetEQControl(enable);
    }

    private void handleSetEQControlResponse(Intent intent) {
        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onSetEQControl();
    }

    private void handleGetBassBoostResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // Absent data reports false, like the other Enable-based getters.
        boolean enable = (params != null) && params.getBoolean("Enable");

        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onGetBassBoost(enable);
    }

    private void handleSetBassBoostResponse(Intent intent) {
        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onSetBassBoostControl();
    }

    private void handleGet3DEnhancementControlResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // Absent data reports false, like the other Enable-based getters.
        boolean enable = (params != null) && params.getBoolean("Enable");

        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onGet3DEnhancementControl(enable);
    }

    private void handleSet3DEnhancementControlResponse(Intent intent) {
        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onSet3DEnhancementControl();
    }

    private void handleGetUserEQControlResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // Absent data reports false, like the other Enable-based getters.
        boolean enable = (params != null) && params.getBoolean("Enable");

        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onGetUserEQControl(enable);
    }

    private void handleSetUserEQControlResponse(Intent intent) {
        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onSetUserEQControl();
    }

    /**
     * All three values default to -1, so a real value of -1 cannot be told apart from an absent
     * key. With a band present, the band's parameter is reported, and it may still be -1. With
     * only master gain present, the gain is reported.
     */
    private void handleGetEQParameterResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        int masterGain = (params != null) ? params.getInt("MasterGain", -1) : -1;
        int param = (params != null) ? params.getInt("Parameter", -1) : -1;
        int band = (params != null) ? params.getInt("Band", -1) : -1;

        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null) {
            // Band wins over master gain: with Band=2, Parameter=7 and MasterGain=5, only
            // onGetEQParameter(2, 7) is called and the gain is dropped.
            if (band != -1) {
                listener.onGetEQParameter(band, param);
            } else if (masterGain != -1) {
                listener.onGetMasterGain(masterGain);
            }
        }
    }

    private void handleSetEQParameterResponse(Intent intent) {
        BaristaAPI.EqualizerListener listener = equalizerListener();
        if (listener != null)
            listener.onSetEQParameter();
    }

    private void handleGetCurrentBatteryLevelResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // Unlike the battery event, this forwards the level even when it is 0 from absent data.
        int level = (params != null) ? params.getInt("CurrentBatteryLevel") : 0;

        BaristaAPI.BasicsListener listener = basicsListener();
        if (listener != null)
            listener.onGetCurrentBatteryLevel(level);
    }

    private void handleUpgradeFinished(Intent intent) {
        BaristaAPI.UpgradeListener listener = upgradeListener();
        if (listener != null)
            listener.onUpgradeFinish();
    }

    private void handleUpgradeRequestConfirmation(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // A missing Bundle or key reports -1, and that -1 is still passed to the listener.
        int type = (params != null) ? params.getInt("ConfirmationType", -1) : -1;

        BaristaAPI.UpgradeListener listener = upgradeListener();
        if (listener != null)
            listener.onUpgradeRequestConfirmation(type);
    }

    private void handleUpgradeStepHasChanged(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // -1 marks an absent point and is forwarded like a real value.
        int point = (params != null) ? params.getInt("Point", -1) : -1;

        BaristaAPI.UpgradeListener listener = upgradeListener();
        if (listener != null)
            listener.onUpgradeStepHasChanged(point);
    }

    private void handleUpgradeError(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        int error = (params != null) ? params.getInt("Error", -1) : -1;
        // Each value defaults to -1 on its own, so one can be real while the other is -1.
        int returnCode = (params != null) ? params.getInt("ReturnCode", -1) : -1;

        BaristaAPI.UpgradeListener listener = upgradeListener();
        if (listener != null)
            listener.onUpgradeError(error, returnCode);
    }

    private void handleUpgradeProgress(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        // The -1 values appear only when the whole Bundle is missing; a Bundle without these keys
        // gives 0.0 and 0, because getDouble and getLong default to zero.
        double percentage = (params != null) ? params.getDouble("Percentage") : -1.0;
        long remainingTime = (params != null) ? params.getLong("RemainingTime") : -1L;

        BaristaAPI.UpgradeListener listener = upgradeListener();
        if (listener != null)
            listener.onUpgradeProgress(percentage, remainingTime);
    }

    private void handleReceiveVendorResponse(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        byte[] bytes = (params != null) ? params.getByteArray("Bytes") : null;

        BaristaAPI.VendorListener listener = vendorListener();
        // No callback fires without bytes, so a listener never receives null here.
        if (bytes != null && listener != null)
            listener.onReceiveVendorResponse(bytes);
    }

    private void handleReceiveVendorNotification(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        byte[] bytes = (params != null) ? params.getByteArray("Bytes") : null;

        BaristaAPI.VendorListener listener = vendorListener();
        // Same rule as the vendor response: absent bytes mean no callback.
        if (bytes != null && listener != null)
            listener.onReceiveVendorNotification(bytes);
    }
}
