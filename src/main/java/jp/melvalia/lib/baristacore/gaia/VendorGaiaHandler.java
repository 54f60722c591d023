/*
 * Turns vendor GAIA callbacks from VendorGaiaManager into local broadcasts. Acknowledgements go
 * out as ACTION_HANDLE_RESPONSE and event notifications as ACTION_HANDLE_NOTIFICATION. Each
 * carries the packet's vendor id, command id and payload, re-encoded by GaiaHelper.getCommandBytes
 * under the "Bytes" key of an EXTRA_PARAMS bundle. Timeouts are only logged, and the raw-packet
 * callbacks do nothing.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Vendor GAIAパケットの受信を LocalBroadcast で通知する。
 */
public class VendorGaiaHandler implements VendorGaiaManager.Listener {
	private static final String TAG = "VendorGaiaHandler";

	/**
	 * Used to look up the LocalBroadcastManager on each send, so receivers must register with that
	 * same in-process manager.
	 */
	private Context context;

	public VendorGaiaHandler(Context context) {
		this.context = context;
	}


	@Override
	public void onReceiveAcknowledgement(GaiaPacket packet) {
		Utils.LogDebug(TAG, "onReceiveAcknowledgement");

		// 受信ステータス処理
		Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
		// The command extra is always 0 for both actions, so receivers must tell responses from
		// notifications by the action string.
		intent.putExtra("jp.melvalia.barista.EXTRA_GAIAEX_COMMAND", 0);
		Bundle params = new Bundle();
		params.putByteArray("Bytes", GaiaHelper.getCommandBytes(packet.getVendorId(), packet.getCommandId(), packet.getPayload()));
		intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onReceiveEventNotification(GaiaPacket packet) {
		Utils.LogDebug(TAG, "onReceiveEventNotification");

		// 受信ステータス処理
		Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
		intent.putExtra("jp.melvalia.barista.EXTRA_GAIAEX_COMMAND", 0);
		Bundle params = new Bundle();
		params.putByteArray("Bytes", GaiaHelper.getCommandBytes(packet.getVendorId(), packet.getCommandId(), packet.getPayload()));
		intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onTimeout(GaiaPacket packet) {
		// No broadcast is sent here, so a receiver waiting on ACTION_HANDLE_RESPONSE for a
		// timed-out command hears nothing.
		Log.w(TAG, "onTimeout");
	}

	@Override
	public void onGAIAPacketReceived(byte[] packet) {
		// do nothing.
	}

	@Override
	public void confirmGAIAPacket(byte[] packet) {
		// do nothing.
	}
}
