/*
 * Reads and writes one equalizer parameter at a time on the device. Each set or get request
 * carries the band and the parameter type index. The device's acknowledgement comes back through
 * receiveSuccessfulAcknowledgement, which decodes the returned band, type and value and calls the
 * matching method on the Listener built in the constructor. Refusals with the status not supported
 * or incorrect state reach that listener; other failures are only logged.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaUtils;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import jp.melvalia.lib.baristacore.model.equalizer.parameters.Filter;
import jp.melvalia.lib.baristacore.model.equalizer.parameters.ParameterType;

/**
 * Vendor 10 user EQ parameters. A parameter id is two bytes: the band (0 for the master gain),
 * then the ParameterType index. Values are two bytes, big-endian; gains are signed.
 */
public class CustomEqualizerGaiaManager extends AGaiaManager {
    private final String TAG = "CustomEqualizerGaiaManager";
    private static final int MASTER_GAIN_BAND = 0;

    public CustomEqualizerGaiaManager(Context context, int transportType) {
        super(transportType);
        identifier = AGaiaManager.CUSTOM_EQUALIZER;
        mVendor = 10;
        mListener = new CustomEqualizerGaiaHandler(context);
    }

    /**
     * The cast relies on mListener, set in the constructor, implementing this class's Listener;
     * any other type makes every callback throw ClassCastException.
     */
    private Listener myListener() {
        return (Listener) mListener;
    }

    /**
     * The value goes out as two bytes, high byte first, keeping only its low 16 bits: -600 is
     * 0xFFFFFDA8 and is sent as 0xFD, 0xA8. The band and the type are likewise cut to one byte
     * each.
     */
    public void setEQParameter(int band, int parameterType, int value) {
        // SET_EQ_PARAMETER
        createRequest(createPacket(0x021A, new byte[]{
                (byte) band, (byte) parameterType, (byte) (value >> 8), (byte) value}));
    }

    /**
     * The reply arrives later as a successful acknowledgement of the same command and is decoded
     * by receiveGetEQParameterACK.
     */
    public void getEQParameter(int band, int parameterType) {
        // GET_EQ_PARAMETER
        createRequest(createPacket(0x029A, new byte[]{(byte) band, (byte) parameterType}));
    }

    public void getMasterGain() {
        // The master gain is asked for as the GAIN parameter of band 0, which
        // receiveGetEQParameterACK routes to onGetMasterGain.
        getEQParameter(MASTER_GAIN_BAND, ParameterType.GAIN.ordinal());
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        Log.i(TAG, "ACK : Successful");
        // Acknowledgements of any other command are logged and otherwise dropped.
        switch (packet.getCommand()) {
            case 0x029A:
                receiveGetEQParameterACK(packet.getPayload());
                break;
            case 0x021A:
                myListener().onSetEQParameter();
                break;
        }
    }

    /**
     * Payload: status, band, parameter type, value (2 bytes).
     */
    private void receiveGetEQParameterACK(byte[] payload) {
        // Fewer than five bytes cannot hold the status, band, type and both value bytes, so the
        // reply gets no callback.
        if (payload.length < 5) {
            Log.w(TAG, "Invalid packet: GetEQParameterACK");
            return;
        }
        int band = payload[1] & 0xFF;
        int type = payload[2] & 0xFF;
        // The two value bytes, high byte first, form 0..65535. The gain paths cast this to short
        // to get the sign back, so 0xFDA8 (64936) becomes -600, while frequency and quality stay
        // unsigned.
        int value = GaiaUtils.extractIntFromByteArray(payload, 3, 2, false);
        // Band 0 is checked before the type, so any reply for band 0 is taken as the master gain,
        // whatever its type byte says.
        if (band == MASTER_GAIN_BAND) {
            myListener().onGetMasterGain((short) value);
            return;
        }
        // A type byte past the last ParameterType index would make values()[type] throw, so it is
        // logged and skipped.
        if (type >= ParameterType.values().length) {
            Log.w(TAG, "Unknown parameter type: " + type);
            return;
        }
        switch (ParameterType.values()[type]) {
            case FILTER:
                // A filter index beyond the Filter values is dropped with no callback and no log.
                if (value < Filter.values().length) {
                    myListener().onGetFilter(band, Filter.values()[value]);
                }
                break;
            case FREQUENCY:
                myListener().onGetFrequency(band, value);
                break;
            case GAIN:
                myListener().onGetGain(band, (short) value);
                break;
            case QUALITY:
                myListener().onGetQuality(band, value);
                break;
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(TAG, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
        // Only these two statuses reach the listener; any other failure status is just logged.
        if (packet.getStatus() == GAIA.NOT_SUPPORTED) {
            myListener().onControlNotSupported();
        } else if (packet.getStatus() == GAIA.INCORRECT_STATE) {
            myListener().onIncorrectState();
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        // An unacknowledged request produces no callback, so a caller waiting for a reply is not
        // told.
        Log.w(TAG, "hasNotReceivedAcknowledgementPacket");
    }

    /**
     * onGetMasterGain and onGetGain receive signed values, while onGetFrequency and onGetQuality
     * receive unsigned ones.
     */
    public interface Listener extends AGaiaManager.Listener {
        void onGetMasterGain(int masterGain);
        void onGetFilter(int band, Filter filter);
        void onGetFrequency(int band, int frequency);
        void onGetGain(int band, int gain);
        void onGetQuality(int band, int quality);
        void onControlNotSupported();
        void onIncorrectState();
        void onSetEQParameter();
    }
}
