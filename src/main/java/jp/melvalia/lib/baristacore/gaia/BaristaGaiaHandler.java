/*
 * Turns BaristaGaiaManager status updates into local broadcasts. onStatusUpdated sends
 * ACTION_HANDLE_NOTIFICATION with the CONNECTION_STATUS event through LocalBroadcastManager, so
 * only receivers inside this app get it. The packet callbacks do nothing.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.melvalia.lib.baristacore.util.Utils;

public class BaristaGaiaHandler implements BaristaGaiaManager.Listener {

    private static final String TAG = "BaristaGaiaHandler";
    private Context context;

    public BaristaGaiaHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onStatusUpdated() {
        Utils.LogDebug(TAG, "onStatusUpdated: ");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIAEX_EVENT", GAIAEX.NotificationEvents.CONNECTION_STATUS);
        // The params Bundle is empty but still attached, so a receiver reading EXTRA_PARAMS gets a
        // non-null Bundle.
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
