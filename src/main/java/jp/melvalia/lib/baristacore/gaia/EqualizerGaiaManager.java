/*
 * Sets and reads the device's equalizer preset and switches three sound controls on or off.
 * setCommandOf maps control numbers 1 to 3 to their command codes, and a read uses the same code
 * with bit 0x80 set. controlOf maps an acknowledged code back to its control number, so replies
 * and refusals can name the control. Each successful acknowledgement calls one Listener method. On
 * failure, only a NOT_SUPPORTED refusal of a control command reaches the listener.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

/**
 * Vendor 10 equalizer controls: the preset, and the activation of 3D enhancement (control 1), bass
 * boost (control 2) and user EQ (control 3).
 */
public class EqualizerGaiaManager extends AGaiaManager {
    private final String TAG = "EqualizerGaiaManager";

    public EqualizerGaiaManager(Context context, int transportType) {
        super(transportType);
        identifier = AGaiaManager.EQUALIZER;
        mVendor = 10;
        mListener = new EqualizerGaiaHandler(context);
    }

    private Listener myListener() {
        return (Listener) mListener;
    }

    /**
     * Only the low byte of preset is sent, so values above 255 wrap.
     */
    public void setPreset(int preset) {
        // SET_EQ_CONTROL
        createRequest(createPacket(0x0214, new byte[]{(byte) preset}));
    }

    /**
     * The preset comes back through onGetPreset once the device acknowledges.
     */
    public void getPreset() {
        // GET_EQ_CONTROL
        createRequest(createPacket(0x0294));
    }

    /**
     * Unknown controls send nothing.
     */
    public void setActivationState(int control, boolean activate) {
        int command = setCommandOf(control);
        if (command != 0) {
            // The state goes out as one byte: 1 for on, 0 for off.
            createRequest(createPacket(command, new byte[]{(byte) (activate ? 1 : 0)}));
        }
    }

    public void getActivationState(int control) {
        int command = setCommandOf(control);
        if (command != 0) {
            // Setting bit 0x80 turns the SET code into its GET code; for example, control 2 gives
            // 0x0215 | 0x80 = 0x0295.
            createRequest(createPacket(command | 0x80));
        }
    }

    /**
     * SET_3D_ENHANCEMENT_CONTROL, SET_BASS_BOOST_CONTROL and SET_USER_EQ_CONTROL; each GET is its
     * SET plus 0x80.
     */
    private static int setCommandOf(int control) {
        switch (control) {
            case 1:
                return 0x0216;
            case 2:
                return 0x0215;
            case 3:
                return 0x0220;
            default:
                // 0 is never one of these command codes, so callers read it as no such control.
                return 0;
        }
    }

    /**
     * Bit 0x80 is cleared first so that a SET code and a GET code both map back; for example,
     * 0x02A0 becomes 0x0220, which is control 3. Preset commands and any other code give 0.
     */
    private static int controlOf(int command) {
        for (int control = 1; control <= 3; control++) {
            if ((command & ~0x80) == setCommandOf(control)) {
                return control;
            }
        }
        return 0;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        Log.i(TAG, "ACK : Successful");
        byte[] payload = packet.getPayload();
        switch (packet.getCommand()) {
            case 0x0294:
                // Payload byte 0 is the status, so the preset is byte 1; a shorter payload gets no
                // callback.
                if (payload.length >= 2) {
                    myListener().onGetPreset(payload[1] & 0xFF);
                }
                break;
            case 0x0214:
                myListener().onSetPreset();
                break;
            case 0x0296:
            case 0x0295:
            case 0x02A0:
                if (payload.length >= 2) {
                    // Only a byte equal to 1 counts as activated; any other value is reported as
                    // off.
                    myListener().onGetControlActivationState(controlOf(packet.getCommand()), payload[1] == 1);
                }
                break;
            case 0x0216:
                myListener().onSet3DEnhancementControl();
                break;
            case 0x0215:
                myListener().onSetBassBoostControl();
                break;
            case 0x0220:
                myListener().onSetUserEQControl();
                break;
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(TAG, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
        int control = controlOf(packet.getCommand());
        // controlOf gives 0 for the preset commands, so a refused preset request is only logged,
        // as is any status other than NOT_SUPPORTED.
        if (packet.getStatus() == GAIA.NOT_SUPPORTED && control != 0) {
            myListener().onControlNotSupported(control);
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        Log.w(TAG, "hasNotReceivedAcknowledgementPacket");
    }

    /**
     * onGetControlActivationState and onControlNotSupported receive the control number 1 to 3
     * found by controlOf.
     */
    public interface Listener extends AGaiaManager.Listener {
        void onGetPreset(int preset);
        void onSetPreset();
        void onGetControlActivationState(int control, boolean activated);
        void onControlNotSupported(int control);
        void onSet3DEnhancementControl();
        void onSetBassBoostControl();
        void onSetUserEQControl();
    }
}
