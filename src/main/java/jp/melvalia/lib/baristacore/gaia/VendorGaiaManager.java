/*
 * Sends vendor-specific GAIA commands and acknowledgements and sorts incoming packets for a
 * VendorGaiaHandler-style listener. A command may name a vendor id other than the default mVendor.
 * sendCommand swaps mVendor in only while the packet is built, then remembers that id so the next
 * received packet is parsed under it. Both successful and failed ACKs go to
 * onReceiveAcknowledgement, and missing ACKs go to onTimeout.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

public class VendorGaiaManager extends AGaiaManager {

	private final String TAG = "VendorGaiaManager";

	/**
	 * 0x7FFE is the "no override pending" marker; any other value is the vendor of the last
	 * command sent.
	 */
	private int vendorTemporary = 0x7FFE;

	public interface Listener extends AGaiaManager.Listener {

		/**
		 * 受信したVendorレスポンスをイベント通知する
		 *
		 * @param gp パケット
		 */
		void onReceiveAcknowledgement(GaiaPacket gp);

		/**
		 * 受信したVendor通知をイベント通知する
		 *
		 * @param gp パケット
		 */
		void onReceiveEventNotification(GaiaPacket gp);

		void onTimeout(GaiaPacket gp);
	}

	public VendorGaiaManager(Integer vendor, Listener listener, int transportType) {
		super(transportType);
		
		identifier = AGaiaManager.VENDOR;
		handleNotification = true;

		if (vendor != null)
			mVendor = vendor;

		mListener = listener;
	}

	private Listener myListener() {
		return (Listener) mListener;
	}

	/**
	 * Vendorコマンドを送信
	 * 
	 * @param vendorId
	 * @param commandId
	 * @param payload
	 */
	public void sendCommand(int vendorId, int commandId, byte[] payload) {
		// Records the vendor so onReceiveGAIAPacket parses the reply under it; mVendor is restored
		// at once, so later packets keep the default.
		vendorTemporary = vendorId;
		int vendorBackup = mVendor;
		mVendor = vendorId;
		GaiaPacket gp = createPacket(commandId, payload);
		mVendor = vendorBackup;
		createRequest(gp);
	}

	/**
	 * 受信パケットに対してACKを返す
	 * 
	 * @param status
	 * @param receivedPacket
	 * @param returnPayload
	 */
	public void sendAcknowledgment(int status, byte[] receivedPacket, byte[] returnPayload) {
		// If the received bytes cannot be parsed into a packet, no acknowledgement is sent.
		GaiaPacket gp = createPacket(receivedPacket);
		if (gp != null)
			createAcknowledgmentRequest(gp, status, returnPayload);
	}

	@Override
	public void onReceiveGAIAPacket(byte[] mergedPacket) {
		// Only the first packet after a send uses the override; the marker is reset afterwards, so
		// later packets fall back to mVendor.
		if (vendorTemporary != 0x7FFE) {
			int vendorBackup = mVendor;
			mVendor = vendorTemporary;
			super.onReceiveGAIAPacket(mergedPacket);
			mVendor = vendorBackup;
			vendorTemporary = 0x7FFE;
		} else {
			super.onReceiveGAIAPacket(mergedPacket);
		}
	}

	@Override
	protected void receiveSuccessfulAcknowledgement(GaiaPacket gp) {
		Log.i(TAG, "ACK : Successful");
		myListener().onReceiveAcknowledgement(gp);
	}

	@Override
	protected void receiveUnsuccessfulAcknowledgement(GaiaPacket gp) {
		Log.w(TAG, "ACK Unsuccessful : " + GAIA.getStatusToString(gp.getStatus()));
		myListener().onReceiveAcknowledgement(gp);
	}

	@Override
	protected void hasNotReceivedAcknowledgementPacket(GaiaPacket gp) {
		Log.w(TAG, "hasNotReceivedAcknowledgementPacket");
		myListener().onTimeout(gp);
	}

	@Override
	protected boolean manageReceivedPacket(GaiaPacket gp) {
		// Packets from other vendors are dropped, yet true is still returned, so they count as
		// handled.
		if (gp.getVendorId() == mVendor)
			myListener().onReceiveEventNotification(gp);

		return true;
	}
}
