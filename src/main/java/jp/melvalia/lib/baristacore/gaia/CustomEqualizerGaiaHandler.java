/*
 * Relays custom-equalizer replies from CustomEqualizerGaiaManager to the app as local
 * ACTION_HANDLE_RESPONSE broadcasts. Each getter reply carries command 666 in EXTRA_GAIA_COMMAND
 * and a params Bundle. The four per-band replies share the layout "Band" plus a single "Parameter"
 * int, while the master-gain reply uses "MasterGain". A set confirmation is broadcast as command
 * 538 with empty params. Incorrect state is only logged, and the remaining callbacks do nothing.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.melvalia.lib.baristacore.model.equalizer.parameters.Filter;
import jp.melvalia.lib.baristacore.util.Utils;

public class CustomEqualizerGaiaHandler implements CustomEqualizerGaiaManager.Listener {

    private static final String TAG = "CustomEqualizer";
    private Context context;

    public CustomEqualizerGaiaHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onGetMasterGain(int masterGain) {
        Utils.LogDebug(TAG, "onGetMasterGain: " + masterGain);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        // The "MasterGain" key, not Band/Parameter, sets this reply apart from the per-band
        // replies that share command 666.
        params.putInt("MasterGain", masterGain);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGetFilter(int band, Filter filter) {
        Utils.LogDebug(TAG, "onGetFilter(" + band + "): " + filter);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("Band", band);
        // The filter is sent as its enum ordinal, so reordering the Filter constants changes what
        // receivers decode.
        params.putInt("Parameter", filter.ordinal());
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGetFrequency(int band, int frequency) {
        Utils.LogDebug(TAG, "onGetFrequency(" + band + "): " + frequency);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("Band", band);
        params.putInt("Parameter", frequency);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGetGain(int band, int gain) {
        Utils.LogDebug(TAG, "onGetGain(" + band + "): " + gain);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("Band", band);
        params.putInt("Parameter", gain);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGetQuality(int band, int quality) {
        Utils.LogDebug(TAG, "onGetQuality(" + band + "): " + quality);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("Band", band);
        params.putInt("Parameter", quality);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * No broadcast is sent for an unsupported control, so a receiver waiting for a reply gets
     * nothing.
     */
    @Override
    public void onControlNotSupported() {

    }

    @Override
    public void onIncorrectState() {
        Utils.LogDebug(TAG, "onIncorrectState");
    }

    @Override
    public void onSetEQParameter() {
        Utils.LogDebug(TAG, "onSetEQParameter");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // Set confirmations use command 538 instead of 666 and carry no values.
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 538);
        Bundle params = new Bundle();
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void confirmGAIAPacket(byte[] bytes) {

    }

    @Override
    public void onGAIAPacketReceived(byte[] bytes) {

    }
}
