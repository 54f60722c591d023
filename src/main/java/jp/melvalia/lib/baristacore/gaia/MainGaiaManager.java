/*
 * Sends GAIA commands under vendor id 10 and turns the device's replies into calls on a Listener.
 * Public methods build requests for feature probes, information reads, LED and prompt-language
 * settings and notification registration. The overridden receive hooks decode each reply: every
 * acknowledgement is first mapped to a Features value, then dispatched by command number to a
 * parser that checks the payload length before reading. Battery and RSSI notifications are
 * produced by polling. A shared pending map and a Handler send the request again 5 s after each
 * answer until polling is switched off or the value is reported unsupported. The upgrade probe
 * chains three commands, each sent only after the previous one is acknowledged.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.GaiaUtils;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.melvalia.lib.baristacore.model.Preference;
import jp.melvalia.lib.baristacore.util.Utils;

public class MainGaiaManager extends AGaiaManager {
	private final String TAG = "MainGaiaManager";

	private Context context;

	private static final boolean DEBUG = Preference.DEBUG;

	/**
	 * The vendor 10 stored here is the same id that manageReceivedPacket filters on and that
	 * notification packets are built with. myListener always casts mListener, so the handler
	 * assigned here must implement MainGaiaManager.Listener.
	 */
	public MainGaiaManager(Context context, int transportType) {
		super(transportType);

		identifier = AGaiaManager.MAIN;
		mVendor = 10;
		// We send our notifications to the handler
		mListener = new MainGaiaHandler(context);
		handleNotification = true;

		this.context = context;
	}

	//=============================================================================
	// GaiaManager implementation


	private final static byte[] PAYLOAD_BOOLEAN_TRUE  = {0x01};
	private final static byte[] PAYLOAD_BOOLEAN_FALSE = {0x00};

	/**
	 * Sends probe requests only; the answers arrive asynchronously and are turned into
	 * onFeatureSupported calls by onFeatureSupported(int). EQUALIZER sends four probes and TWS
	 * two, so the listener may hear the same feature several times. An unknown feature sends
	 * nothing.
	 */
	public void checkFeatureSupport(@Features int feature) {
		switch(feature) {
			case Features.LED :
				createRequest(createPacket(647));
				break;

			case Features.EQUALIZER :
				createRequest(createPacket(662));
				createRequest(createPacket(661));
				createRequest(createPacket(672));
				createRequest(createPacket(660));
				break;

			case Features.TWS :
				createRequest(createPacket(676));
				createRequest(createPacket(677));
				break;

			case Features.REMOTE_CONTROL:
				createRequest(createPacket(543));
				break;

            // Starts a chain: the ACK of 1600 sends 1602, whose ACK sends 1601, and only 1601 maps
            // to Features.UPGRADE.
            case Features.UPGRADE :
				createRequest(createPacket(1600));
                break;
			}
	}

	/**
	 * Each value sends one request whose ACK is parsed in receiveSuccessfulAcknowledgement. LED
	 * reuses 647, the same probe checkFeatureSupport sends, so one reply reports both the LED
	 * state and LED support.
	 */
	public void getInformation(@Information int information) {
		switch (information) {
		case Information.BATTERY :
			createRequest(createPacket(770));
			break;

		case Information.RSSI :
			createRequest(createPacket(769));
			break;

		case Information.API_VERSION:
			createRequest(createPacket(768));
			break;

		case Information.LED:
			createRequest(createPacket(647));
			break;

		case Information.APPLICATION_VERSION:
			createRequest(createPacket(772));
			break;

		case Information.PROMPT :
			createRequest(createPacket(658));
			break;
		}
	}

	/**
	 * Only BATTERY and RSSI are handled; any other value is ignored. Both start or stop a polling
	 * loop, see getBatteryNotifications.
	 */
	public void getNotifications(@Information int information,
								 boolean activation) {
		switch (information) {
		case Information.BATTERY:
			getBatteryNotifications(activation);
			break;

		case Information.RSSI :
			getRSSINotifications(activation);
			break;
		}
	}

    /**
     * Sends a one-byte 0x01 or 0x00 payload. The result comes back as onSetLedControl(true) on
     * ACK, or onSetLedControl(false) when the unsuccessful ACK has status 1.
     */
    public void setLedState(boolean ledEnabled) {
        createRequest(createPacket(519,
                ledEnabled? PAYLOAD_BOOLEAN_TRUE : PAYLOAD_BOOLEAN_FALSE));
    }

    /**
     * Only the low 8 bits are sent, so 257 goes out as 1.
     */
    public void setAudioPromptLanguage(int language) {
		createRequest(createPacket(530,
				new byte[]{(byte) language}));
	}

	/**
	 * Uses the payload-less overload; the resulting event 11 packets are handled by
	 * receiveEventUserAction.
	 */
	public void registerUserActionNotification() {
		registerGAIANotification(11);
	}

	/**
	 * The threshold is sent as a single byte by registerGAIANotification, so only its low 8 bits
	 * reach the device, e.g. 300 goes out as 44.
	 */
	public void registerRSSIIncreaseNotification(int threshold) {
		registerGAIANotification(2, threshold);
	}
	public void registerRSSIDecreaseNotification(int threshold) {
		registerGAIANotification(1, threshold);
	}

	/**
	 * The threshold goes out as two bytes, high byte first; the device's event 4 reports come back
	 * through onBatteryLevelIncreased.
	 */
	public void registerBatteryIncreaseNotification(int threshold) {
		registerGAIANotification(4, threshold);
	}

	public void registerBatteryDecreaseNotification(int threshold) {
		registerGAIANotification(3, threshold);
	}

	/**
	 * Cancels to notify the event.
	 */
	public void cancelNotification(int event) {
		// Unlike the register methods, any event number is passed through without filtering.
		cancelGAIANotification(event);
	}


	/**
	 * Keyed by Information.BATTERY or RSSI. A key being present means polling is active for that
	 * value. The Boolean is true while a request is outstanding and false while a delayed
	 * re-request is queued. The map is static, so all instances share it, and every access is
	 * synchronized on it.
	 */
	private static final ArrayMap<Integer, Boolean> mPendingCustomNotifications = new ArrayMap<>();
	/**
	 * Milliseconds between receiving a battery or RSSI answer and asking again.
	 */
	private static final int DELAY_CUSTOM_NOTIFICATION = 5000;

	/**
	 * new Handler() binds to the constructing thread's Looper, so the poll runnables run on that
	 * thread and the manager must be built on a thread that has one.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Runs DELAY_CUSTOM_NOTIFICATION ms after a battery answer. If polling was stopped meanwhile,
	 * the key is gone and nothing is sent; otherwise it marks a request outstanding and asks
	 * again.
	 */
	private final Runnable mRunnableBattery = new Runnable() {
		@Override
		public void run() {
			synchronized (mPendingCustomNotifications) {
				if (mPendingCustomNotifications.containsKey(Information.BATTERY)) {
					mPendingCustomNotifications.put(Information.BATTERY, true);
					getInformation(Information.BATTERY);
				}
			}
		}
	};
	private final Runnable mRunnableRSSI = new Runnable() {
		@Override
		public void run() {
			synchronized (mPendingCustomNotifications) {
				if (mPendingCustomNotifications.containsKey(Information.RSSI)) {
					mPendingCustomNotifications.put(Information.RSSI, true);
					getInformation(Information.RSSI);
				}
			}
		}
	};

	/**
	 * Activation also registers device event 9, which receiveEventChargerConnection handles, then
	 * sends the first request; each ACK schedules the next. Deactivation removes the key first, so
	 * an ACK still in flight does not reschedule. It then drops any queued runnable and cancels
	 * event 9.
	 */
	private void getBatteryNotifications(boolean activation) {
		synchronized (mPendingCustomNotifications) {
			if (activation) {
				registerGAIANotification(9);
				mPendingCustomNotifications.put(Information.BATTERY, true);
				getInformation(Information.BATTERY);
			} else {
				mPendingCustomNotifications.remove(Information.BATTERY);
				mHandler.removeCallbacks(mRunnableBattery);
				cancelGAIANotification(9);
			}
		}
	}

	/**
	 * Same loop as battery, but there is no device event to register; RSSI is obtained only by
	 * polling.
	 */
	private void getRSSINotifications(boolean activation) {
		synchronized (mPendingCustomNotifications) {
			if (activation) {
				mPendingCustomNotifications.put(Information.RSSI, true);
				getInformation(Information.RSSI);
			} else {
				mPendingCustomNotifications.remove(Information.RSSI);
				mHandler.removeCallbacks(mRunnableRSSI);
			}
		}
	}

	/**
	 * Builds the threshold payload from the low bytes of value, high byte first. For events 3 and
	 * 4, 3600 (0x0E10) becomes {0x0E, 0x10}; event 6 takes all four bytes; events 1 and 2 keep one
	 * byte. Any other event returns without sending, so a bare registration needs the one-argument
	 * overload.
	 */
	private void registerGAIANotification(int event, int value) {
		byte[] payload = null;

		switch (event) {
			case 4:
			case 3:
				payload = new byte[] {(byte)(value >>> 8), (byte)value};
				break;
			case 6:
				payload = new byte[] {(byte)(value >>> 24),
						(byte)(value >>> 16),
						(byte)(value >>> 8),
						(byte)value};
				break;
			case 1:
			case 2:
				payload = new byte[]{(byte)value};
				break;
			default:
				// Events without a threshold payload are not registered here
				return;
		}

		// A GaiaException while building the packet is only logged; no request is queued and the
		// caller is not told.
		try {
			// Build the register notification packet.
			createRequest(GaiaPacket.buildGaiaNotificationPacket(10,
					GAIAEX.COMMAND_REGISTER_NOTIFICATION,
					event,
					payload,
					getTransportType()));
		} catch (GaiaException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void registerGAIANotification(int  event) {
		try {
			// Build the register notification packet.
			createRequest(GaiaPacket.buildGaiaNotificationPacket(10,
					GAIAEX.COMMAND_REGISTER_NOTIFICATION,
					event,
					null,
					getTransportType()));
		} catch (GaiaException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Request the device to cancel a previously notification.
	 */
	private void cancelGAIANotification(int event) {
		try {
			// Build the cancel notification packet.
			createRequest(GaiaPacket.buildGaiaNotificationPacket(10,
					GAIAEX.COMMAND_CANCEL_NOTIFICATION,
					event,
					null,
					getTransportType()));
		} catch (GaiaException e) {
			Log.e(TAG, e.getMessage());
		}
	}


	/**
	 * onFeatureSupported runs first for every ACK, so commands missing from the switch below can
	 * still report a feature. The 1600 and 1602 cases advance the upgrade probe chain.
	 */
	@Override
	protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
		Log.i(TAG, "ACK : Successful");

		onFeatureSupported(packet.getCommand());

		switch (packet.getCommand()) {
		case 772:
			receivePacketGetApplicationVersionACK(packet);
			break;

		case 770:
			receivePacketGetCurrentBatteryLevelACK(packet);
			break;

		case 769:
			receivePacketGetCurrentRSSIACK(packet);
			break;

		case 768:
			receivePacketGetAPIVersionACK(packet);
			break;

		case 647:
			receiveGetLedControlACK(packet);
			break;

		case 519:
            myListener().onSetLedControl(true);
            break;

		case 658:
			receivePacketGetAudioPromptLanguageACK(packet);
			break;

		case 530:
			myListener().onSetAudioPromptLanguage(true);
			break;

		case 1600:
			createRequest(createPacket(1602));
			break;

		case 1602:
			createRequest(createPacket(1601));
			break;
		}
	}

	/**
	 * With status 1, information is marked unsupported and the LED or prompt setter reports false.
	 * With any other status, the command is still passed to onFeatureSupported, information is
	 * marked unsupported and the upgrade chain keeps moving.
	 */
	@Override
	protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
		Log.w(TAG, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));

        if (packet.getStatus() != 1) {
            onFeatureSupported(packet.getCommand());
            onInformationNotSupported(packet.getCommand());

            if (packet.getCommand() == 1600) {
                createRequest(createPacket(1602));
            } else if (packet.getCommand() == 1602) {
                createRequest(createPacket(1601));
            }
        } else {
            onInformationNotSupported(packet.getCommand());

            switch(packet.getCommand()) {
                case 519:
                    myListener().onSetLedControl(false);
                    break;

                case 530:
                    myListener().onSetAudioPromptLanguage(false);
                    break;
            }
        }
	}

	@Override
	protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packetNotReceived) {
        Log.w(TAG, "hasNotReceivedAcknowledgementPacket");
	}

	/**
	 * Packets from other vendors return true without inspection. Vendor 10 packets return false
	 * unless they are event notifications, in which case the event handler's result is returned to
	 * the base class.
	 */
	@Override
	protected boolean manageReceivedPacket(GaiaPacket receivedPacket) {
		if (receivedPacket.getVendorId() == 10) {
			// This command carries an event notification
			if (receivedPacket.getCommand() == GAIAEX.COMMAND_EVENT_NOTIFICATION) {
				return receiveEventNotification(receivedPacket);
			}
			return false;
		}
		return true;
	}

	//=============================================================================
	// Private method

	private MainGaiaManager.Listener myListener() {
		return (MainGaiaManager.Listener) mListener;
	}

    /**
     * An empty payload is acknowledged with status 5 and counted as handled. A non-empty payload
     * whose event is not 3, 4, 9 or 11 is neither acknowledged nor handled and returns false.
     */
    private boolean receiveEventNotification(GaiaPacket receivedPacket) {
        if (receivedPacket.getPayload().length >= 1) {
            switch(receivedPacket.getEvent()) {
                case 3:
                case 4:
                    return receiveEventBatteryThreshold(receivedPacket);

                case 11:
                    return receiveEventUserAction(receivedPacket);

				case 9:
					return receiveEventChargerConnection(receivedPacket);
            }
        } else {
            createAcknowledgmentRequest(receivedPacket,
					5,
					null);
            return true;
        }
        return false;
    }

	/**
     * Receives the notification of the user action.
     */
    private boolean receiveEventUserAction(GaiaPacket receivedPacket) {
        int actionId = GaiaPacketHelper.parse(receivedPacket).getActionId();

        Utils.LogDebug(TAG, "receiveEventUserAction: " + actionId);

        myListener().onUserActionNotification(actionId);

        createAcknowledgmentRequest(receivedPacket,
				0,
				null);

        return true;
    }

    /**
     * Receives the notification the battery level threshold is reached.
     */
    private boolean receiveEventBatteryThreshold(GaiaPacket receivedPacket) {
        // Byte.SIZE/Byte.SIZE is 1 and Short.SIZE/Byte.SIZE is 2, so the level is read from the
        // bytes at offsets 1 and 2, hence the three-byte minimum. A shorter payload skips the
        // listener but is still acknowledged with status 0.
        if (receivedPacket.getPayload().length >= 3) {
            int level = GaiaUtils.extractIntFromByteArray(receivedPacket.getPayload(),
                    Byte.SIZE / Byte.SIZE,
                    Short.SIZE / Byte.SIZE,
                    false);

            Utils.LogDebug(TAG, "receiveEventBatteryThreshold"
					+ " level: " + level);

            if (receivedPacket.getEvent() == 4) {
                myListener().onBatteryLevelIncreased(level);
            } else if (receivedPacket.getEvent() == 3) {
                myListener().onBatteryLevelDecreased(level);
            }
        }

        createAcknowledgmentRequest(receivedPacket,
				0,
				null);

        return true;
    }

    /**
     * The ACK is sent before the listener is told. Only payload[1] equal to 1 counts as connected;
     * any other value reports false. Payloads under two bytes get status 5.
     */
    private boolean receiveEventChargerConnection(GaiaPacket receivedPacket) {
        if (receivedPacket.getPayload().length >= 2) {
			createAcknowledgmentRequest(receivedPacket,
					0,
					null);

            boolean connected = receivedPacket.getPayload()[1] == 1;
            myListener().onChargerConnected(connected);

        } else {
            createAcknowledgmentRequest(receivedPacket,
                    5,
                    null);
            return true;
        }
        return true;
    }

	private void receiveGetLedControlACK(GaiaPacket receivedPacket) {
		byte[] payload = receivedPacket.getPayload();
		// payload[1] holds the LED state; exactly 1 means enabled.
		if (payload.length >= 2) {
			boolean ledEnable = payload[1] == 1;
			myListener().onGetLedControl(ledEnable);
		}
	}

	/**
	 * Receives the value of current battery's level of the device.
	 */
	private void receivePacketGetCurrentBatteryLevelACK(GaiaPacket receivedPacket) {
		// Reads the level the same way as receiveEventBatteryThreshold. If polling is active and
		// the flag is true, this answer completes the outstanding request: the flag goes false and
		// the next request is queued. A reply that arrives while a re-request is already queued
		// leaves the schedule alone.
		if (receivedPacket.getPayload().length >= 3) {
			// Get value.
			int level = GaiaUtils.extractIntFromByteArray(receivedPacket.getPayload(),
					Byte.SIZE / Byte.SIZE,
					Short.SIZE / Byte.SIZE,
					false);
			myListener().onGetBatteryLevel(level);

			synchronized (mPendingCustomNotifications) {
				if (mPendingCustomNotifications.containsKey(Information.BATTERY)) {
					if(mPendingCustomNotifications.get(Information.BATTERY)) {
						mPendingCustomNotifications.put(Information.BATTERY, false);
						mHandler.postDelayed(mRunnableBattery, DELAY_CUSTOM_NOTIFICATION);
					}
				}
			}
		}
	}

	/**
	 * Receives the value of current RSSI of the device.
	 */
	private void receivePacketGetCurrentRSSIACK(GaiaPacket receivedPacket) {
    	byte[] payload = receivedPacket.getPayload();
		if (payload.length >= 2) {
			// payload[1] is a signed byte, so 0xC4 reaches the listener as -60.
			byte value = payload[1];
			myListener().onGetRSSILevel(value);

			synchronized (mPendingCustomNotifications) {
				if (mPendingCustomNotifications.containsKey(Information.RSSI)) {
					if (mPendingCustomNotifications.get(Information.RSSI)) {
						mPendingCustomNotifications.put(Information.RSSI, false);
						mHandler.postDelayed(mRunnableRSSI, DELAY_CUSTOM_NOTIFICATION);
					}
				}
			}
		}
	}

	private void receivePacketGetAPIVersionACK(GaiaPacket receivedPacket) {
		byte[] payload = receivedPacket.getPayload();
		// Bytes 1 to 3 are widened as signed values, so a byte of 0x80 would report -128.
		if (payload.length >= 4) {
			int vendor = payload[1];
			int major = payload[2];
			int minor = payload[3];

			myListener().onGetAPIVersion(vendor, major, minor);
		}
	}

	/**
	 * Receives the version of the application running in the device.
	 */
	private void receivePacketGetApplicationVersionACK(GaiaPacket packet) {
		Utils.LogDebug(TAG, "receivePacketGetApplicationVersionACK " + packet.getPayload());
		byte[] payload = packet.getPayload();
		// The whole payload, including byte 0, is handed over with no length check.
		myListener().onGetApplicationVersion(payload);
	}

	private void receivePacketGetAudioPromptLanguageACK(GaiaPacket receivedPacket) {
		byte[] payload = receivedPacket.getPayload();
		if (payload.length >= 2) {
			int mode = payload[1];
			myListener().onGetAudioPromptLanguage(mode);
		}
	}

    /**
     * Maps a command number to the Features value it shows to be supported. The list covers more
     * commands than checkFeatureSupport sends; numbers not listed report nothing.
     */
    private void onFeatureSupported(final int command) {
		switch(command) {
            case 1601:
                myListener().onFeatureSupported(Features.UPGRADE);
                break;

			case 647:
			case 519:
				myListener().onFeatureSupported(Features.LED);
				break;

			case 532:
            case 533:
            case 534:
            case 538:
            case 544:
			case 660:
            case 661:
            case 662:
            case 666:
            case 672:
				myListener().onFeatureSupported(Features.EQUALIZER);
				break;

            case 548:
            case 549:
            case 676:
            case 677:
				myListener().onFeatureSupported(Features.TWS);
				break;

			case 543:
				myListener().onFeatureSupported(Features.REMOTE_CONTROL);
				break;
		}
	}

	/*
	 * Notify the listener when the feature is not supported anymore.
	 */
	private void onInformationNotSupported(int command) {
		switch(command) {
		case 770:
			myListener().onInformationNotSupported(Information.BATTERY);
			// Removing the pending key ends battery or RSSI polling, because a queued runnable
			// then finds no key and sends nothing.
			synchronized (mPendingCustomNotifications) {
				if (mPendingCustomNotifications.containsKey(Information.BATTERY)) {
					mPendingCustomNotifications.remove(Information.BATTERY);
				}
			}
			break;

		case 769:
			myListener().onInformationNotSupported(Information.RSSI);
			synchronized (mPendingCustomNotifications) {
				if (mPendingCustomNotifications.containsKey(Information.RSSI)) {
					mPendingCustomNotifications.remove(Information.RSSI);
				}
			}
			break;

				case 768:
					myListener().onInformationNotSupported(Information.API_VERSION);
					break;

			case 772:
			myListener().onInformationNotSupported(Information.APPLICATION_VERSION);
			break;


		case 647:
			myListener().onInformationNotSupported(Information.LED);
			break;
		}
	}

    /**
     * Values run 0 to 4 with no gaps, which FEATURES_NUMBER relies on.
     */
    @Retention(RetentionPolicy.SOURCE)
	public @interface Features {
		int LED = 0;
		int EQUALIZER = 1;
		int TWS = 2;
		int REMOTE_CONTROL = 3;
        int UPGRADE = 4;
	}

	/**
	 * One past the highest Features value, 4 + 1 = 5, usable as the size of an array indexed by
	 * Features.
	 */
	public final static int FEATURES_NUMBER = Features.UPGRADE + 1;

    /**
     * Starts at 1; BATTERY and RSSI double as keys in mPendingCustomNotifications.
     */
    @Retention(RetentionPolicy.SOURCE)
	public @interface Information {
    	int BATTERY = 1;
    	int RSSI = 2;
    	int API_VERSION = 3;
    	int LED = 4;
    	int APPLICATION_VERSION = 5;
		int PROMPT = 6;
    }

	public interface Listener extends AGaiaManager.Listener {
		void onGetBatteryLevel(int level);
		void onBatteryLevelIncreased(int level);
		void onBatteryLevelDecreased(int level);
		void onGetRSSILevel(int level);
		void onGetAPIVersion(int vendor, int major, int minor);
		void onGetLedControl(boolean enable);
		void onSetLedControl(boolean success);
		void onChargerConnected(boolean connected);
		void onUserActionNotification(int actionId);
		void onGetApplicationVersion(byte[] versionName);
		void onGetAudioPromptLanguage(int language);
		void onSetAudioPromptLanguage(boolean success);
		void onInformationNotSupported(@Information int information);
		void onFeatureSupported(@Features int feature);
	}
}
