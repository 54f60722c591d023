/*
 * Receives typed callbacks from MainGaiaManager and turns most of them into intents sent through
 * LocalBroadcastManager, so receivers in the same app process can react. Replies to requests go
 * out with the action jp.melvalia.barista.ACTION_HANDLE_RESPONSE and an int under
 * EXTRA_GAIA_COMMAND. Unsolicited device events use jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION
 * and an int under EXTRA_GAIA_EVENT. In both cases the values travel in a Bundle stored under
 * EXTRA_PARAMS. The handler keeps no state besides the context, so callbacks can arrive in any
 * order and each broadcast stands alone.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.melvalia.lib.baristacore.util.Utils;

public class MainGaiaHandler implements MainGaiaManager.Listener {

    private static final String TAG = "MainGaiaHandler";

    /**
     * Used only to look up the LocalBroadcastManager instance on each callback, so it must outlive
     * this handler's use.
     */
    private Context context;

    public MainGaiaHandler(Context context) {
        this.context = context;
    }

    /**
     * Raw packet confirmations are not rebroadcast; only the typed callbacks below reach
     * receivers.
     */
    @Override
    public void confirmGAIAPacket(byte[] rawData) {
    }

    @Override
    public void onGAIAPacketReceived(byte[] data) {
        // nothing to do.
    }

    /**
     * notify led control status.
     *
     * @param enable is enabled or not.
     */
    @Override
    public void onGetLedControl(boolean enable) {
        Utils.LogDebug(TAG, "onGetLedControl: " + enable);
        // Receivers must match both this action string and the integer under EXTRA_GAIA_COMMAND,
        // so changing either breaks existing receivers.
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 647);
        Bundle params = new Bundle();
        params.putBoolean("Enable", enable);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        // sendBroadcast returns at once and receivers run later on the main thread, so this
        // callback never waits for them.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify if the led control setting is done.
     *
     * @param isSucceed result is OK or Fail.
     */
    @Override
    public void onSetLedControl(boolean isSucceed) {
        Utils.LogDebug(TAG, "onSetLedControl: " + isSucceed);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // Set results carry only a boolean under "Succeeded", and the command value is the only
        // thing telling one set reply from another.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 519);
        Bundle params = new Bundle();
        params.putBoolean("Succeeded", isSucceed);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify if the feature is supported.
     *
     * @param feature feature.
     */
    @Override
    public void onFeatureSupported(int feature) {
        // Only logged; no intent is sent, so receivers are never told about supported features.
        Utils.LogDebug(TAG, "onFeatureSupported: " + feature);
    }

    /**
     * notify if the feature is not supported.
     *
     * @param information information.
     */
    @Override
    public void onInformationNotSupported(int information) {
        // Only logged; receivers get no broadcast for unsupported information either.
        Utils.LogDebug(TAG, "onInformationNotSupported: " + information);
    }

    /**
     * notify charge status.
     *
     * @param isConnected is connected or not.
     */
    @Override
    public void onChargerConnected(boolean isConnected) {
        Utils.LogDebug(TAG, "onChargerConnected: " + isConnected);
        // Notifications use a different action and the EXTRA_GAIA_EVENT key rather than
        // EXTRA_GAIA_COMMAND, so a receiver must register for both actions to see replies and
        // events.
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_EVENT", 9);
        Bundle params = new Bundle();
        params.putBoolean("Connected", isConnected);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify battery level updated.
     *
     * @param newLevel new battery level.
     */
    @Override
    public void onBatteryLevelIncreased(int newLevel) {
        // The log label says "Updated" for both directions. The increase and decrease callbacks
        // share the "Level" key, and only the event value (4 here, 3 below) tells them apart.
        Utils.LogDebug(TAG, "onBatteryLevelUpdated: " + newLevel + "[mV]");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_EVENT", 4);
        Bundle params = new Bundle();
        params.putInt("Level", newLevel);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify battery level updated.
     *
     * @param newLevel new battery level.
     */
    @Override
    public void onBatteryLevelDecreased(int newLevel) {
        Utils.LogDebug(TAG, "onBatteryLevelUpdated: " + newLevel + "[mV]");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        // Same bundle layout as the increase callback; only the event value differs.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_EVENT", 3);
        Bundle params = new Bundle();
        params.putInt("Level", newLevel);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify user action event.
     *
     * @param actionId action id.
     */
    @Override
    public void onUserActionNotification(int actionId) {
        Utils.LogDebug(TAG, "onUserActionNotification: " + actionId);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        // The action id is forwarded as a plain int under "ActionId", with no mapping to named
        // actions here.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_EVENT", 11);
        Bundle params = new Bundle();
        params.putInt("ActionId", actionId);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify current battery level.
     *
     * @param currentLevel battery level.
     */
    @Override
    public void onGetBatteryLevel(int currentLevel) {
        Utils.LogDebug(TAG, "onGetBatteryLevel: " + currentLevel);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // The level goes under "CurrentBatteryLevel" with command 770.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 770);
        Bundle params = new Bundle();
        params.putInt("CurrentBatteryLevel", currentLevel);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify current RSSI level.
     *
     * @param rssiLevel Received Signal Strength Indication.
     */
    @Override
    public void onGetRSSILevel(int rssiLevel) {
        Utils.LogDebug(TAG, "onGetRSSILevel: " + rssiLevel);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // The bundle key here is the same as in onGetBatteryLevel, so receivers can tell the two
        // replies apart only by command 769 versus 770.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 769);
        Bundle params = new Bundle();
        params.putInt("CurrentBatteryLevel", rssiLevel);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify GAIA API version.
     *
     * @param part1 version part1.
     * @param part2 version part2.
     * @param part3 version part3.
     */
    @Override
    public void onGetAPIVersion(int part1, int part2, int part3) {
        Utils.LogDebug(TAG, "onGetAPIVersion: " + part1 + "." + part2 + "." + part3);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // The three version parts are logged joined by dots (1, 2, 3 gives "1.2.3") but sent as
        // three separate ints, so receivers rebuild the string themselves.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 768);
        Bundle params = new Bundle();
        params.putInt("VersionPart1", part1);
        params.putInt("VersionPart2", part2);
        params.putInt("VersionPart3", part3);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify application version.
     *
     * @param payload payload.
     */
    @Override
    public void onGetApplicationVersion(byte[] payload) {
        Utils.LogDebug(TAG, "onGetApplicationVersion: " + payload);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 772);
        Bundle params = new Bundle();
        // The payload is forwarded undecoded under "Payload", and receivers must parse the version
        // bytes themselves.
        params.putByteArray("Payload", payload);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify audio prompt language number.
     *
     * @param number language number.
     */
    @Override
    public void onGetAudioPromptLanguage(int number) {
        Utils.LogDebug(TAG, "onGetAudioPromptLanguage: " + number);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // The get reply carries the language as an int under "Number", while the matching set
        // reply below carries only a boolean.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 658);
        Bundle params = new Bundle();
        params.putInt("Number", number);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * notify if the language change is done.
     *
     * @param isSucceed result is OK or Fail.
     */
    @Override
    public void onSetAudioPromptLanguage(boolean isSucceed) {
        Utils.LogDebug(TAG, "onSetAudioPromptLanguage: " + isSucceed);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // This carries the same "Succeeded" key as the LED set reply, so command 530 versus 519 is
        // what separates them.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 530);
        Bundle params = new Bundle();
        params.putBoolean("Succeeded", isSucceed);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
