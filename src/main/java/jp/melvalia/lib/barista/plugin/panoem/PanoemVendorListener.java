/*
 * Turns raw vendor bytes from the device into GAIAEXCommandPacket objects and hands the decoded
 * values to protected hooks that subclasses override; by default each hook only logs. Responses
 * are logged, checked against the vendor constant and, when they are successful acknowledgements,
 * routed by command number to a private parser or straight to a set-command hook. Each parser
 * checks the payload length before reading fixed byte positions and silently skips short payloads.
 * Notifications take a separate path where only event notifications are parsed, and a failed parse
 * causes an acknowledgement to be sent back with the raw bytes.
 */
package jp.melvalia.lib.barista.plugin.panoem;

import android.util.Log;

import com.qualcomm.libraries.gaia.GaiaUtils;

import jp.melvalia.lib.baristacore.BaristaAPI;
import jp.melvalia.lib.baristacore.gaia.GAIAEX;
import jp.melvalia.lib.baristacore.util.Utils;

public class PanoemVendorListener extends BaristaAPI.Listener implements BaristaAPI.VendorListener {
    private String TAG = "PANOEM";

    @Override
    public void onReceiveVendorResponse(byte[] data) {

        // A null packet ends handling here, before anything is logged or dispatched.
        final GAIAEXCommandPacket packet = GAIAEXCommandPacket.build(data);
        if (packet == null) {
            return;
        }
        {
            // show basic information
            Utils.LogDebug(TAG, "command: 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getCommand()));
            Utils.LogDebug(TAG, "vendorId: 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getVendorId()));
            Utils.LogDebug(TAG, "payloadLen: " + packet.getPayload().length);
        }

        // Only the response path checks the vendor; a mismatch is logged and the packet is dropped
        // before any hook runs.
        if (packet.getVendorId() != GAIAExPanoem.VENDOR_PANASONIC) {
            Utils.LogDebug(TAG, "Vendor ID Invalid");
            return;
        }

        // Packets that are not acknowledgements fall through with no action, and so do successful
        // acknowledgements whose command has no case in the switch.
        if (packet.isAcknowledgement()) {
            if (packet.getStatus() == 0) {
                // Get commands go to a parser that reads the payload, while set commands carry no
                // value and call their hook directly.
                switch (packet.getCommand()) {
                    case GAIAExPanoem.COMMAND_GET_MODEL_ID:
                        receiveGetModelIdACK(packet);
                        break;

                    case GAIAExPanoem.COMMAND_GET_MODEL_COLOR:
                        receiveGetModelColorACK(packet);
                        break;

                    case GAIAExPanoem.COMMAND_SET_MODEL_COLOR:
                        onSetModelColor();
                        break;

                    case GAIAExPanoem.COMMAND_GET_A2DP_OPTION_CODECS:
                        receiveGetA2DPOptionCodecsACK(packet);
                        break;

                    case GAIAExPanoem.COMMAND_SET_A2DP_OPTION_CODECS:
                        onSetA2DPOptionCodecs();
                        break;

                    case GAIAExPanoem.COMMAND_GET_NOISE_CANCELLING_MODE:
                        receiveGetNoiseCancellingModeACK(packet);
                        break;

                    case GAIAExPanoem.COMMAND_SET_NOISE_CANCELLING_MODE:
                        onSetNoiseCancellingMode();
                        break;

                    case GAIAExPanoem.COMMAND_GET_PRESET_EQ:
                        receiveGetPresetEQACK(packet);
                        break;

                    case GAIAExPanoem.COMMAND_SET_PRESET_EQ:
                        onSetPresetEQ();
                        break;

                    case GAIAExPanoem.COMMAND_GET_AMBIENT_ENHANCER_SETTING:
                        receiveGetAmbientEnhancerSettingACK(packet);
                        break;

                    case GAIAExPanoem.COMMAND_SET_AMBIENT_ENHANCER_SETTING:
                        onSetAmbientEnhancerSetting();
                        break;

                    case GAIAExPanoem.COMMAND_GET_AUTO_POWER_OFF_SETTING:
                        receiveGetAutoPowerOffSettingACK(packet);
                        break;

                    case GAIAExPanoem.COMMAND_SET_AUTO_POWER_OFF_SETTING:
                        onSetAutoPowerOffSetting();
                        break;

                    case GAIAExPanoem.COMMAND_GET_A2DP_STREAM_CODEC_INFO:
                        receiveGetA2DPStreamCodecInfoACK(packet);
                        break;

                    case GAIAExPanoem.COMMAND_GET_BATTERY_REMAINING:
                        receiveGetBatteryRemainingACK(packet);
                        break;
                }
            } else {
                // Any non-zero status, for any command, reaches onFailure with the raw command and
                // status, and no command-specific hook is called.
                onFailure(packet.getCommand(), packet.getStatus());
            }

        }
    }

    @Override
    public void onReceiveVendorNotification(byte[] data) {
        final GAIAEXCommandPacket packet = GAIAEXCommandPacket.build(data);
        if (packet == null) {
            return;
        }

        {
            // show basic information
            Utils.LogDebug(TAG, "command: 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getCommand()));
            Utils.LogDebug(TAG, "vendorId: 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getVendorId()));
            Utils.LogDebug(TAG, "payloadLen: " + packet.getPayload().length);
        }

        // Only the event notification command is parsed, and every other notification counts as handled, so it
        // never gets the acknowledgement below.
        boolean handledEvent = packet.getCommand() == GAIAEX.COMMAND_EVENT_NOTIFICATION ?
                receiveEventNotification(packet) : true;

        // The acknowledgement uses status code 5 and echoes the notification's original bytes
        // rather than the parsed packet.
        if (!handledEvent) {
            BaristaAPI.Vendor vendor = new BaristaAPI.Vendor();
            vendor.sendAcknowledgment(5, data, null);
        }
    }

    protected void onFailure(int command, int reason) {
        // The default ignores the status passed as reason; a subclass must override this to see
        // why a command failed.
        Utils.LogDebug(TAG, "onFailure: 0x" + GaiaUtils.getHexadecimalStringFromInt(command));
    }

    /*AGGREGATION FUNCTION START */
    protected void onGetModelId(int modelId) {
        // The hooks from here down are called from the parsers below with values already taken
        // from fixed payload positions, and they form the extension points for subclasses.
        Utils.LogDebug(TAG, "onGetModelId: " + modelId);
    }

    protected void onGetModelColor(int modelColor) {
        Utils.LogDebug(TAG, "onGetModelColor: " + modelColor);
    }

    protected void onSetModelColor() {
        Utils.LogDebug(TAG, "onSetModelColor");
    }

    protected void onGetA2DPOptionCodecs(int value) {
        Utils.LogDebug(TAG, "onGetA2DPOptionCodecs: " + value);
    }

    protected void onSetA2DPOptionCodecs() {
        Utils.LogDebug(TAG, "onSetA2DPOptionCodecs");
    }

    protected void onGetNoiseCancellingMode(int mode) {
        Utils.LogDebug(TAG, "onGetNoiseCancellingMode: " + mode);
    }

    protected void onSetNoiseCancellingMode() {
        Utils.LogDebug(TAG, "onSetNoiseCancellingMode");
    }

    protected void onGetPresetEQ(int presetEQ) {
        Utils.LogDebug(TAG, "onGetPresetEQ: " + presetEQ);
    }

    protected void onSetPresetEQ() {
        Utils.LogDebug(TAG, "onSetPresetEQ");
    }

    protected void onGetAmbientEnhancerSetting(boolean enabled) {
        Utils.LogDebug(TAG, "onGetAmbientEnhancerSetting: " + enabled);
    }

    protected void onSetAmbientEnhancerSetting() {
        Utils.LogDebug(TAG, "onSetAmbientEnhancerSetting");
    }

    protected void onGetAutoPowerOffSetting(int mode, int remaining) {
        // The second argument is read from payload index 2 and is logged here under the label
        // timeout.
        Utils.LogDebug(TAG, "onGetAutoPowerOffSetting mode: " + mode + ", timeout: " + remaining);
    }

    protected void onSetAutoPowerOffSetting() {
        Log.d(TAG, "onSetAutoPowerOffSetting");
    }

    protected void onGetA2DPStreamCodecInfo(GAIAExPanoem.A2DPStreamCodecInfo info) {
        // Both callers check for null before calling, so info is never null here when reached from
        // this class.
        Utils.LogDebug(TAG, "onGetA2DPStreamCodecInfo");
        Utils.LogDebug(TAG, "codec: " + info.codec);
        Utils.LogDebug(TAG, "samplingFreq: " + info.samplingFreq);
        Utils.LogDebug(TAG, "chanelMode: " + info.channelMode);
        Utils.LogDebug(TAG, "bitRate: " + info.bitRate);
        Utils.LogDebug(TAG, "vbrFlag: " + info.vbrFlag);
    }

    protected void onGetBatteryRemaining(int remaining) {
        Utils.LogDebug(TAG, "onGetBatteryRemaining: " + remaining);
    }

    protected void onGetAudioPromptLanguage(int language) {
        // Only the voice prompt language event calls this, and it passes payload[1] as a signed
        // byte, so a raw 0x80 arrives as -128 instead of 128.
        Utils.LogDebug(TAG, "onGetAudioPromptLanguage: " + language);
    }

    /*AGGREGATION FUNCTION END */



    /** private **/

    private void receiveGetModelIdACK(GAIAEXCommandPacket packet) {
        // The model id spans indices 1 and 2 and index 0 is skipped, so at least 3 bytes are
        // needed; a 2-byte payload produces no hook call and no failure callback.
        if (packet.getPayload().length >= 3) {
            int modelId = GaiaUtils.extractIntFromByteArray(
                    packet.getPayload(), 1, 2, false);

            onGetModelId(modelId);
        }
    }

    private void receiveGetModelColorACK(GAIAEXCommandPacket packet) {
        // The color is the single byte at index 1, so 2 bytes are the minimum; the same layout
        // holds for the codecs, noise cancelling and preset EQ parsers below.
        if (packet.getPayload().length >= 2) {
            int color = GaiaUtils.extractIntFromByteArray(
                    packet.getPayload(), 1, 1, false);

            onGetModelColor(color);
        }
    }

    private void receiveGetA2DPOptionCodecsACK(GAIAEXCommandPacket packet) {
        if (packet.getPayload().length >= 2){
            int codecs = GaiaUtils.extractIntFromByteArray(
                    packet.getPayload(), 1, 1, false);
            onGetA2DPOptionCodecs(codecs);
        }
    }

    private void receiveGetNoiseCancellingModeACK(GAIAEXCommandPacket packet) {
        if (packet.getPayload().length >= 2){
            int mode = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);
            onGetNoiseCancellingMode(mode);
        }
    }

    private void receiveGetPresetEQACK(GAIAEXCommandPacket packet) {
        if (packet.getPayload().length >= 2) {
            int value = GaiaUtils.extractIntFromByteArray(
                    packet.getPayload(), 1, 1, false);
            onGetPresetEQ(value);
        }
    }

    private void receiveGetAmbientEnhancerSettingACK(GAIAEXCommandPacket packet) {
        byte[] payload = packet.getPayload();

        // Only a byte exactly equal to 0x01 reports true; 0x00, 0x02 or any other value reports
        // false.
        if (payload.length >= 2){
            onGetAmbientEnhancerSetting(payload[1] == 0x01);
        }
    }

    private void receiveGetAutoPowerOffSettingACK(GAIAEXCommandPacket packet) {
        // Mode is the byte at index 1 and the remaining value is the byte at index 2, so a 2-byte
        // payload is skipped entirely instead of reporting the mode alone.
        if (packet.getPayload().length >= 3) {

            int mode = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);
            int remaining = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 2, 1, false);

            onGetAutoPowerOffSetting(mode, remaining);
        }
    }

    private void receiveGetA2DPStreamCodecInfoACK(GAIAEXCommandPacket packet) {
        // Parsing is delegated to GAIAExPanoem, and the same helper serves the stream-info-changed
        // event, so both paths reach the same hook.
        GAIAExPanoem.A2DPStreamCodecInfo info = GAIAExPanoem.getA2DPStreamCodecInfoFrom(packet);

        if (info != null) {
            onGetA2DPStreamCodecInfo(info);
        }
    }

    private void receiveGetBatteryRemainingACK(GAIAEXCommandPacket packet) {
        // A null result means the helper could not read a value, and the hook is then skipped.
        Integer remaining = GAIAExPanoem.getBatteryRemainingFrom(packet);

        if (remaining != null) {
            onGetBatteryRemaining(remaining);
        }
    }


    /**
     * The result is true only when a known event's parser succeeds; an empty payload, an
     * unrecognised event or a payload too short for its event returns false, which makes the
     * caller send the acknowledgement.
     */
    private boolean receiveEventNotification(GAIAEXCommandPacket packet) {
        if (packet.getPayload().length >= 1) {
            // The length check above runs before getEvent, so an empty payload never reaches it.
            int event = packet.getEvent();


            if (event == GAIAExPanoem.NotificationEvents.BATTERY_REMAINING_CHANGED) {
                return receiveEventBatteryRemainingChanged(packet);
            } else if (event == GAIAExPanoem.NotificationEvents.A2DP_AUDIO_STREAM_INFO_CHANGED) {
                return receiveEventA2DPStreamInfoChanged(packet);
            } else if (event == GAIAExPanoem.NotificationEvents.NOISE_CANCELLING_MODE_CHANGED) {
                return receiveEventNoiseCancellingModeChanged(packet);
            } else if (event == GAIAExPanoem.NotificationEvents.AMBIENT_ENHANCER_FUNCTION_SETTING_CHANGED) {
                return receiveEventAmbientEnhancerSettingChanged(packet);
            } else if (event == GAIAExPanoem.NotificationEvents.VOICE_PROMPT_LANGUAGE_CHANGED) {
                return receiveEventVoicePromptLanguageChanged(packet);
            }
        }

        return false;
    }

    private boolean receiveEventBatteryRemainingChanged(GAIAEXCommandPacket packet) {

        // This uses the same helper as the get-battery acknowledgement, so polled and pushed
        // battery values both arrive through onGetBatteryRemaining.
        Integer remaining = GAIAExPanoem.getBatteryRemainingFrom(packet);

        if (remaining != null) {
            onGetBatteryRemaining(remaining);
        }

        // The return value reports only whether parsing worked; a successful parse returns true
        // even if the hook ignores the value.
        return remaining != null;
    }

    private boolean receiveEventA2DPStreamInfoChanged(GAIAEXCommandPacket packet) {

        GAIAExPanoem.A2DPStreamCodecInfo info = GAIAExPanoem.getA2DPStreamCodecInfoFrom(packet);

        if (info != null) {
            onGetA2DPStreamCodecInfo(info);
        }

        return info != null;
    }

    private boolean receiveEventNoiseCancellingModeChanged(GAIAEXCommandPacket packet) {

        Utils.LogDebug(TAG, "receiveEventNoiseCancellingModeChanged");

        // The event payload uses the same layout as the get acknowledgement: the mode is the byte
        // at index 1.
        if (packet.getPayload().length >= 2) {

            int mode = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);

            onGetNoiseCancellingMode(mode);
            return true;
        }

        return false;
    }

    private boolean receiveEventAmbientEnhancerSettingChanged(GAIAEXCommandPacket packet) {

        byte[] payload = packet.getPayload();

        if (payload.length >= 2){
            onGetAmbientEnhancerSetting(payload[1] == 0x01);
            return true;
        }

        return false;
    }

    private boolean receiveEventVoicePromptLanguageChanged(GAIAEXCommandPacket packet) {
        byte[] payload = packet.getPayload();

        if (payload.length >= 2){
            onGetAudioPromptLanguage(payload[1]);
            return true;
        }

        return false;
    }

}
