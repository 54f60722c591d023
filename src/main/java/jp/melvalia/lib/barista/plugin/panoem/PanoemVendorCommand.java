/*
 * Sends vendor commands through one BaristaAPI.Vendor instance, packing each request's arguments
 * into a byte payload. Get methods send only a command id, and set methods send one or two
 * argument bytes. Subscribe and unsubscribe methods send the register or cancel notification
 * command with the event code as a one-byte payload. Every method returns void, and nothing here
 * reads a reply.
 */
package jp.melvalia.lib.barista.plugin.panoem;

import jp.melvalia.lib.baristacore.BaristaAPI;

public class PanoemVendorCommand {
    /**
     * Ready-made one-byte payloads for on/off settings: 0x01 for on and 0x00 for off.
     */
    private final static byte[] PAYLOAD_BOOLEAN_TRUE = { (byte) 0x01 };
    private final static byte[] PAYLOAD_BOOLEAN_FALSE= { (byte) 0x00 };
    private final static byte[] PAYLOAD_VOID = {};

    /**
     * Single sender shared by every method of this instance.
     */
    private BaristaAPI.Vendor command = new BaristaAPI.Vendor();

    /**
     * No payload is attached; the one-argument sendCommand call carries only the command id.
     */
    public void getModelId() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_MODEL_ID);
    }

    public void getModelColor() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_MODEL_COLOR);
    }

    public void setModelColor(int modelColor) { // payload = (model color)
        // The cast keeps only the low eight bits, so values must stay within 0x00 to 0xFF;
        // ModelColor values top out at 0x1A.
        byte[] payload = new byte[] { (byte)modelColor };
        command.sendCommand(GAIAExPanoem.COMMAND_SET_MODEL_COLOR, payload);
    }

    public void getA2DPOptionCodecs() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_A2DP_OPTION_CODECS);
    }

    public void setA2DPOptionCodecs(@GAIAExPanoem.A2DPOptionCodecs int targetCodecs) { // payload = (a2dp codecs)
        // Combined flags are sent as they are, e.g. APTX | APTX_HD becomes the single byte 0x0A.
        byte[] payload = new byte[] { (byte)targetCodecs };
        command.sendCommand(GAIAExPanoem.COMMAND_SET_A2DP_OPTION_CODECS, payload);
    }

    public void getNoiseCancellingMode() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_NOISE_CANCELLING_MODE);
    }

    public void setNoiseCancellingMode(@GAIAExPanoem.NoiseCancellingMode int targetMode) { // payload = (mode index)
        byte[] payload = new byte[] { (byte)targetMode };
        command.sendCommand(GAIAExPanoem.COMMAND_SET_NOISE_CANCELLING_MODE, payload);
    }

    public void getPresetEQ() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_PRESET_EQ);
    }

    public void setPresetEQ(@GAIAExPanoem.PresetEQ int targetEQ) { // payload = (preset eq)
        byte[] payload = new byte[] { (byte)targetEQ };
        command.sendCommand(GAIAExPanoem.COMMAND_SET_PRESET_EQ, payload);
    }

    public void getAmbientEnhancerSetting() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_AMBIENT_ENHANCER_SETTING);
    }

    public void setAmbientEnhancerSetting(boolean isEnable) { // payload = (condition)
        // Picks one of the shared constant arrays rather than building a new one.
        byte[] payload = isEnable ? PAYLOAD_BOOLEAN_TRUE : PAYLOAD_BOOLEAN_FALSE;
        command.sendCommand(GAIAExPanoem.COMMAND_SET_AMBIENT_ENHANCER_SETTING, payload);
    }

    public void getAutoPowerOffSetting() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_AUTO_POWER_OFF_SETTING);
    }

    public void setAutoPowerOffSetting(@GAIAExPanoem.AutoPowerOffMode int mode, int minutes) { // payload = (mode, minutes)
        // Mode comes first and minutes second, each cut to one byte, so minutes above 255 wrap,
        // e.g. 300 is sent as 44.
        byte[] payload = new byte[] { (byte)mode, (byte)minutes };

        command.sendCommand(GAIAExPanoem.COMMAND_SET_AUTO_POWER_OFF_SETTING, payload);
    }

    public void getA2DPStreamCodecInfo() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_A2DP_STREAM_CODEC_INFO);
    }

    public void getBatteryRemaining() {
        command.sendCommand(GAIAExPanoem.COMMAND_GET_BATTERY_REMAINING);
    }

    public void subscribeBatteryRemainingChanged() {
        // Passing null for the extra bytes gives the one-byte payload {event code}, e.g. {0x01}
        // for battery, sent with command 0x4001.
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.BATTERY_REMAINING_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_REGISTER_NOTIFICATION, payload);
    }

    public void subscribeA2DPAudioStreamInfoChanged() {
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.A2DP_AUDIO_STREAM_INFO_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_REGISTER_NOTIFICATION, payload);
    }

    public void subscribeNoiseCancellingModeChanged() {
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.NOISE_CANCELLING_MODE_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_REGISTER_NOTIFICATION, payload);
    }

    public void subscribeAmbientEnhancerSettingChanged() {
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.AMBIENT_ENHANCER_FUNCTION_SETTING_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_REGISTER_NOTIFICATION, payload);
    }

    public void subscribeVoicePromptLanguageChanged() {
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.VOICE_PROMPT_LANGUAGE_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_REGISTER_NOTIFICATION, payload);
    }

    public void unsubscribeBatteryRemainingChanged() {
        // Same one-byte payload as the matching subscribe call, but sent with the cancel command
        // 0x4002, so subscribe and unsubscribe pair by event code.
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.BATTERY_REMAINING_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_CANCEL_NOTIFICATION, payload);
    }

    public void unsubscribeA2DPAudioStreamInfoChanged() {
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.A2DP_AUDIO_STREAM_INFO_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_CANCEL_NOTIFICATION, payload);
    }

    public void unsubscribeNoiseCancellingModeChanged() {
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.NOISE_CANCELLING_MODE_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_CANCEL_NOTIFICATION, payload);
    }

    public void unsubscribeAmbientEnhancerSettingChanged() {
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.AMBIENT_ENHANCER_FUNCTION_SETTING_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_CANCEL_NOTIFICATION, payload);
    }

    public void unsubscribeVoicePromptLanguageChanged() {
        byte[] payload = buildNotificationPayload(GAIAExPanoem.NotificationEvents.VOICE_PROMPT_LANGUAGE_CHANGED, null);
        command.sendCommand(GAIAExPanoem.COMMAND_CANCEL_NOTIFICATION, payload);
    }

    /**
     * Puts the event code in byte 0 and appends any extra bytes after it, e.g. event 2 with {0x0A,
     * 0x0B} gives {0x02, 0x0A, 0x0B}. Null extra bytes give just the code, and every caller here
     * passes null.
     */
    private static byte[] buildNotificationPayload(int notificationEvent, byte[] eventPayload) {
        byte[] payload;
        if (eventPayload != null) {
            payload = new byte[eventPayload.length + 1];
            payload[0] = (byte)notificationEvent;
            System.arraycopy(eventPayload, 0, payload, 1, eventPayload.length);
        } else {
            payload = new byte[] { (byte)notificationEvent };
        }

        return payload;
    }
}
