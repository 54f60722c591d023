/*
 * Exposes groups of thin wrappers that look up a manager from the GaiaLink singleton, or from
 * BluetoothLink for the Bluetooth group, and forward each call to it. Every helper fetches its
 * manager again on each call, so nothing is cached across calls. When the singleton or the
 * requested manager is null, void methods silently do nothing and the value-returning methods
 * return null, or false for isBluetoothEnabled. The void get methods give the caller no result;
 * they only issue the request through the manager. The listener types declare callback shapes for
 * packets, upgrade progress, equalizer, basic device and vendor events.
 */
package jp.melvalia.lib.baristacore;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.util.List;

import jp.melvalia.lib.baristacore.gaia.BaristaGaiaManager;
import jp.melvalia.lib.baristacore.gaia.CustomEqualizerGaiaManager;
import jp.melvalia.lib.baristacore.gaia.EqualizerGaiaManager;
import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.gaia.MainGaiaManager;
import jp.melvalia.lib.baristacore.gaia.PartitionGaiaManager;
import jp.melvalia.lib.baristacore.gaia.UpgradeGaiaManager;
import jp.melvalia.lib.baristacore.gaia.VendorGaiaManager;
import jp.melvalia.lib.baristacore.service.BluetoothLink;

/**
 * BaristaAPI groups helpers that forward calls to the Gaia managers.
 */
@SuppressWarnings("unused")
public class BaristaAPI {

    /**
     * Abstract class with empty default bodies, so a subclass overrides only the packet callbacks
     * it needs.
     */
    public static abstract class Listener {
        public void onConfirmPacket(byte[] data) {}
        public void onReceivePacket(byte[] data) {}
    }

    /**
     * Declares the upgrade callbacks: errors carry both an error code and a status code, and
     * progress is a fraction reported together with the total byte count.
     */
    public interface UpgradeListener {
        void onUpgradeError(int errorCode, int statusCode);
        void onUpgradeFinish();
        void onUpgradeStepHasChanged(int step);
        void onUpgradeProgress(double progress, long totalBytes);
        void onUpgradeRequestConfirmation(int step);
    }

    public interface PartitionListener {

    }

    /**
     * The onGet callbacks carry the value that was read, while the onSet callbacks carry no
     * arguments.
     */
    public interface EqualizerListener {
        void onGet3DEnhancementControl(boolean enabled);
        void onGetBassBoost(boolean enabled);
        void onGetEQControl(boolean enabled);
        void onGetEQParameter(int param, int value);
        void onGetMasterGain(int gain);
        void onGetUserEQControl(boolean enabled);
        void onSet3DEnhancementControl();
        void onSetBassBoostControl();
        void onSetEQControl();
        void onSetEQParameter();
        void onSetUserEQControl();
    }

    /**
     * The API version arrives as three separate integers, and the application version as raw
     * bytes.
     */
    public interface BasicsListener {
        void onBatteryLevelUpdate(int level);

        void onGetCurrentBatteryLevel(int level);
        void onGetApiVersion(int major, int minor, int patch);
        void onGetApplicationVersion(byte[] version);
        void onSetLedControl();
        void onGetLedControl(boolean ledState);
        void onGetAudioPromptLanguage(int language);
        void onSetAudioPromptLanguage();

        void onUserActionNotification(int type);
    }

    public interface VendorListener {
        void onReceiveVendorNotification(byte[] data);
        void onReceiveVendorResponse(byte[] data);
    }

    /**
     * Basic device operations. Each method resolves MainGaiaManager or BaristaGaiaManager through
     * the private helpers below and returns early when that manager is unavailable.
     */
    public static class Basics {
        public void sendCommand(int command) {
            MainGaiaManager g = mainAPI();
            if (g == null) return;

            g.sendCommand(command);
        }

        public void sendCommand(int command, byte[] data) {
            MainGaiaManager g = mainAPI();
            if (g == null) return;

            g.sendCommand(command, data);
        }

        public void startSession() {
            BaristaGaiaManager g = baristaAPI();
            if (g == null) return;
            g.startSession();
        }

        /**
         * Subscribe to get notification when the Bluetooth status is updated.
         *
         * @param interval the ping interval
         * @param eventType the method to send notification. 0 is Ping, otherwise Status change.
         */
        public void subscribeStatusUpdate(int interval, int eventType) {
            // Session and status subscriptions go to BaristaGaiaManager rather than
            // MainGaiaManager.
            BaristaGaiaManager g = baristaAPI();
            if (g == null) return;

            // Only an eventType of exactly 0 selects ping notifications with the given interval.
            // Any other value registers status notifications and ignores interval, so
            // subscribeStatusUpdate(5000, 1) never uses 5000.
            if (eventType == 0) {
                g.registerPingNotification(interval);
            } else {
                g.registerStatusNotification();
            }
        }

        public void unsubscribeStatusUpdate() {
            BaristaGaiaManager g = baristaAPI();
            if (g == null) return;

            // Both notification kinds are cancelled on every call, so the caller does not need to
            // remember which eventType was used to subscribe.
            g.cancelPingNotification();
            g.cancelStatusNotification();
        }

        public void subscribeRSSIUpdate(int threshold) {
            MainGaiaManager g = mainAPI();
            if (g == null) return;

            // The same threshold is registered for both the decrease and the increase
            // notification.
            g.registerRSSIDecreaseNotification(threshold);
            g.registerRSSIIncreaseNotification(threshold);
        }

        public void unsubscribeRSSIUpdate() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            // Cancels two notification codes, matching the two registrations made in
            // subscribeRSSIUpdate.
            g.cancelNotification(2);
            g.cancelNotification(1);
        }

        public void subscribeBatteryUpdate(int threshold) {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            // Like the RSSI subscription, one threshold drives both the decrease and the increase
            // notification.
            g.registerBatteryDecreaseNotification(threshold);
            g.registerBatteryIncreaseNotification(threshold);
        }

        public void unsubscribeBatteryUpdate() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            // Cancels two codes, matching the two battery registrations above. These codes differ
            // from the RSSI codes, so the two unsubscribes do not affect each other.
            g.cancelNotification(4);
            g.cancelNotification(3);
        }

        public void subscribeUserActions() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            g.registerUserActionNotification();
        }

        public void unsubscribeUserActions() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            // A single code here, because subscribeUserActions registers only one notification.
            g.cancelNotification(11);
        }

        public void setAudioPromptLanguage(int lang) {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            g.setAudioPromptLanguage(lang);
        }

        public void getAudioPromptLanguage() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            // Each getInformation call selects what to read with a MainGaiaManager.Information
            // constant. The value itself is not returned here.
            g.getInformation(MainGaiaManager.Information.PROMPT);
        }

        public void setLedControl(boolean ledState) {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            g.setLedState(ledState);
        }

        public void getLedControl() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            g.getInformation(MainGaiaManager.Information.LED);
        }

        public void getCurrentBatteryLevel() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            g.getInformation(MainGaiaManager.Information.BATTERY);
        }

        public void getCurrentRSSI() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            g.getInformation(MainGaiaManager.Information.RSSI);
        }

        public void getApplicationVersion() {
            MainGaiaManager g = mainAPI();
            if (g == null) return;
            g.getInformation(MainGaiaManager.Information.APPLICATION_VERSION);
        }

        /**
         * Returns null in two cases: when GaiaLink has no instance, and when the link has no
         * MainGaiaManager. Callers treat both the same way.
         */
        private static MainGaiaManager mainAPI() {
            GaiaLink g = GaiaLink.getInstance();
            if (g == null) return null;
            return g.getManager(MainGaiaManager.class);
        }

        private static BaristaGaiaManager baristaAPI() {
            GaiaLink g = GaiaLink.getInstance();
            if (g == null) return null;
            return g.getManager(BaristaGaiaManager.class);
        }
    }

    /**
     * Per-parameter and master-gain calls go to CustomEqualizerGaiaManager. Preset and on/off
     * controls go to EqualizerGaiaManager.
     */
    public static class Equalizers {
        public void setEQParameter(int eqType, int paramType, int value) {
            CustomEqualizerGaiaManager g = customEqualizerAPI();
            if (g == null) return;
            g.setEQParameter(eqType, paramType, value);
        }

        public void getEQParameter(int eqType, int paramType) {
            CustomEqualizerGaiaManager g = customEqualizerAPI();
            if (g == null) return;
            g.getEQParameter(eqType, paramType);
        }

        public void getMasterGain() {
            CustomEqualizerGaiaManager g = customEqualizerAPI();
            if (g == null) return;
            g.getMasterGain();
        }

        public void setUserEQControl(boolean enabled) {
            EqualizerGaiaManager g = equalizerAPI();
            if (g == null) return;
            // The activation-state code 3 is used here for user EQ, 1 for 3D enhancement and 2 for
            // bass boost. Each setter and its getter must pass the same code.
            g.setActivationState(3, enabled);
        }

        public void getUserEQControl() {
            EqualizerGaiaManager g = equalizerAPI();
            if (g == null) return;
            g.getActivationState(3);
        }

        public void setEQControl(int eqPreset) {
            EqualizerGaiaManager g = equalizerAPI();
            if (g == null) return;
            // The preset value is forwarded unchecked; no range is enforced at this level.
            g.setPreset(eqPreset);
        }

        public void getEQControl() {
            EqualizerGaiaManager g = equalizerAPI();
            if (g == null) return;
            g.getPreset();
        }

        public void set3DEnhancementControl(boolean enabled) {
            EqualizerGaiaManager g = equalizerAPI();
            if (g == null) return;
            g.setActivationState(1, enabled);
        }

        public void get3DEnhancementControl() {
            EqualizerGaiaManager g = equalizerAPI();
            if (g == null) return;
            g.getActivationState(1);
        }

        public void setBassBoostControl(boolean enabled) {
            EqualizerGaiaManager g = equalizerAPI();
            if (g == null) return;
            g.setActivationState(2, enabled);
        }

        public void getBassBoostControl() {
            EqualizerGaiaManager g = equalizerAPI();
            if (g == null) return;
            g.getActivationState(2);
        }

        private static EqualizerGaiaManager equalizerAPI() {
            GaiaLink g = GaiaLink.getInstance();
            if (g == null) return null;
            return g.getManager(EqualizerGaiaManager.class);
        }

        private static CustomEqualizerGaiaManager customEqualizerAPI() {
            GaiaLink g = GaiaLink.getInstance();
            if (g == null) return null;
            return g.getManager(CustomEqualizerGaiaManager.class);
        }
    }

    /**
     * Partition operations. The File is passed through without any null or existence check here.
     */
    public static class Partitions {

        public void writePartition(File file) {
            PartitionGaiaManager g = partitionAPI();
            if (g == null) return;
            g.startWritePartition(file);
        }

        public void getPartitionStatus() {
            PartitionGaiaManager g = partitionAPI();
            if (g == null) return;
            g.getStoragePartitionStatus();
        }

        private static PartitionGaiaManager partitionAPI() {
            GaiaLink g = GaiaLink.getInstance();
            if (g == null) return null;
            return g.getManager(PartitionGaiaManager.class);
        }
    }

    public static class Upgrade {
        /**
         * Returns a boxed Boolean so that null can mean no manager is available, which is distinct
         * from false. Callers must check for null before unboxing.
         */
        public Boolean isUpgrading() {
            UpgradeGaiaManager g = upgradeAPI();
            if (g == null) return null;
            return g.isUpgrading();
        }

        public void abortUpgrade() {
            UpgradeGaiaManager g = upgradeAPI();
            if (g == null) return;
            g.abortUpgrade();
        }

        /**
         * Null means no upgrade manager is available; any other value comes straight from the
         * manager.
         */
        public Integer getResumePoint() {
            UpgradeGaiaManager g = upgradeAPI();
            if (g == null) return null;
            return g.getResumePoint();
        }

        /**
         * The file goes directly to the manager. Progress and completion are not returned by this
         * method.
         */
        public void startUpgrade(File file) {
            UpgradeGaiaManager g = upgradeAPI();
            if (g == null) return;
            g.startUpgrade(file);
        }

        /**
         * Forwards the step together with the yes or no answer, for example in reply to a
         * confirmation request for that step.
         */
        public void sendConfirmation(int step, boolean yes) {
            UpgradeGaiaManager g = upgradeAPI();
            if (g == null) return;
            g.sendConfirmation(step, yes);
        }

        private static UpgradeGaiaManager upgradeAPI() {
            GaiaLink g = GaiaLink.getInstance();
            if (g == null) return null;
            return g.getManager(UpgradeGaiaManager.class);
        }
    }

    /**
     * Vendor-specific traffic. The two-argument overloads send a command with or without a
     * payload, while the three-argument sendCommand also takes an explicit vendor ID.
     */
    public static class Vendor {
        public void sendCommand(int command) {
            VendorGaiaManager g = vendorAPI();
            if (g == null) return;
            g.sendCommand(command);
        }

        public void sendCommand(int command, byte[] data) {
            VendorGaiaManager g = vendorAPI();
            if (g == null) return;
            g.sendCommand(command, data);
        }

        /**
         * The status, the leading bytes and the payload are passed to the manager as separate
         * arguments, unchanged.
         */
        public void sendAcknowledgment(int status, byte[] startingBytes, byte[] data) {
            VendorGaiaManager g = vendorAPI();
            if (g == null) return;
            g.sendAcknowledgment(status, startingBytes, data);
        }

        public void sendCommand(int vendorID, int command, byte[] data) {
            VendorGaiaManager g = vendorAPI();
            if (g == null) return;
            g.sendCommand(vendorID, command, data);
        }

        private static VendorGaiaManager vendorAPI() {
            GaiaLink g = GaiaLink.getInstance();
            if (g == null) return null;
            return g.getManager(VendorGaiaManager.class);
        }
    }

    /**
     * Starts a GAIA connection to the device through the link singleton, and does nothing when no
     * link instance exists.
     */
    public static class Gaia {
        public void connect(BluetoothDevice device) {
            GaiaLink g = GaiaLink.getInstance();
            if (g == null) return;
            g.connect(device);
        }
    }

    /**
     * Bluetooth queries go through BluetoothLink instead of GaiaLink. Getters return null when no
     * link exists, so a null list can mean either no link or whatever the link itself returns.
     */
    public static class Bluetooth {
        public List<BluetoothDevice> getPairedDevices() {
            BluetoothLink l = BluetoothLink.getInstance();
            return l != null ? l.getPairedDevices() : null;
        }

        public List<BluetoothDevice> getConnectedDevices() {
            BluetoothLink l = BluetoothLink.getInstance();
            return l != null ? l.getConnectedDevices() : null;
        }

        public BluetoothDevice getConnectedA2dpDevice() {
            BluetoothLink l = BluetoothLink.getInstance();
            return l != null ? l.getConnectedA2DPDevice() : null;
        }

        public BluetoothA2dp getA2dpProfile() {
            BluetoothLink l = BluetoothLink.getInstance();
            return l != null ? l.getA2dpProfile() : null;
        }

        public boolean isBluetoothEnabled() {
            BluetoothLink l = BluetoothLink.getInstance();
            // Short-circuits to false when there is no link, so a missing link reads the same as
            // disabled Bluetooth.
            return l != null && l.isEnabled();
        }

        /**
         * socketType is boxed so that it can be null, and null is what the one-argument overload
         * below passes.
         */
        public void connectBasicProfiles(BluetoothDevice device, Integer socketType) {
            BluetoothLink l = BluetoothLink.getInstance();
            if (l == null) return;
            l.openToConnect(device, socketType);
        }

        public void connectBasicProfiles(BluetoothDevice device) {
            // Delegates with a null socket type, leaving openToConnect to handle that case.
            connectBasicProfiles(device, null);
        }
    }
}
