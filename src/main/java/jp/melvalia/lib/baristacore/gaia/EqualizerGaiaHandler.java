/*
 * Turns equalizer callbacks from EqualizerGaiaManager into in-process broadcasts with action
 * "jp.melvalia.barista.ACTION_HANDLE_RESPONSE". Each broadcast carries an integer command code
 * under EXTRA_GAIA_COMMAND and a Bundle under EXTRA_PARAMS, so receivers registered with
 * LocalBroadcastManager for that action can dispatch on the code. The two packet callbacks and
 * onControlNotSupported have empty bodies and send nothing.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.melvalia.lib.baristacore.util.Utils;

public class EqualizerGaiaHandler implements EqualizerGaiaManager.Listener {

    private static final String TAG = "EqualizerGaiaHandler";

    /**
     * Used only to obtain the LocalBroadcastManager instance for each broadcast.
     */
    private Context context;
    public EqualizerGaiaHandler(Context context){
        this.context = context;
    }
    @Override
    public void confirmGAIAPacket(byte[] packet) {
    }

    @Override
    public void onGAIAPacketReceived(byte[] packet) {

    }

    /**
     * Sends command 660 with the reported preset stored as an int under the key "Preset".
     */
    @Override
    public void onGetPreset(int preset) {
        Utils.LogDebug(TAG, "onGetPreset: "+preset);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 660);
        Bundle params = new Bundle();
        params.putInt("Preset",preset);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * The set callbacks here and below send an empty Bundle rather than omitting EXTRA_PARAMS, so
     * the extra is present in every broadcast this class sends.
     */
    @Override
    public void onSetPreset() {
        Utils.LogDebug(TAG, "onSetPreset");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 532);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGetControlActivationState(int control, boolean activated) {
        Utils.LogDebug(TAG, "onGetControlActivationState: "+control+" activated: "+activated);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // maps the control id to the response command
        switch(control){
            case 1:
                intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 662);
                break;

            case 2:
                intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 661);
                break;
            case 3:
                intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 672);
                break;
            default:
                // Any other control id returns here, before any extras are added, so no broadcast
                // is sent for it.
                onControlNotSupported(control);
                return;
        }
        Bundle params = new Bundle();
        // Only the three recognised controls reach this point, and each of them carries its state
        // under the same "Enable" key.
        params.putBoolean("Enable",activated);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onControlNotSupported(int control) {

    }

    /**
     * Sends command 534 with no parameters.
     */
    @Override
    public void onSet3DEnhancementControl() {
        Utils.LogDebug(TAG, "onSet3DEnhancementControl");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 534);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Sends command 533 with no parameters.
     */
    @Override
    public void onSetBassBoostControl() {
        Utils.LogDebug(TAG, "onSetBassBoostControl");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 533);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Sends command 544 with no parameters, following the same pattern as the other set
     * confirmations.
     */
    @Override
    public void onSetUserEQControl() {
        Utils.LogDebug(TAG, "onSetUserEQControl");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 544);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
