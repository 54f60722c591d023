/*
 * Holds the vendor id, the command ids and the enumerated value codes of a vendor command set, and
 * decodes reply payloads that GAIAEXCommandPacket has already split off. The nested annotations
 * group int constants to tag int parameters. Decoders read from payload byte 1 onward, because
 * byte 0 holds the status of an acknowledgement or the event code of a notification.
 */
package jp.melvalia.lib.barista.plugin.panoem;

import com.qualcomm.libraries.gaia.GaiaUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public final class GAIAExPanoem {
    /**
     * Meant to be compared with GAIAEXCommandPacket.getVendorId; the packet parser itself does not
     * filter on it.
     */
    public final static int VENDOR_PANASONIC                    = 0x003A;

    /**
     * Request ids leave bit 15 clear, so a received id of 0x8101 reads back as command 0x0101 with
     * the acknowledgement flag set.
     */
    public final static int COMMAND_GET_MODEL_ID                = 0x0101;
    public final static int COMMAND_GET_MODEL_COLOR             = 0x0103;
    public final static int COMMAND_SET_MODEL_COLOR             = 0x0104;
    public final static int COMMAND_GET_A2DP_OPTION_CODECS      = 0x0201;
    public final static int COMMAND_SET_A2DP_OPTION_CODECS      = 0x0202;
    public final static int COMMAND_GET_NOISE_CANCELLING_MODE   = 0x0203;
    public final static int COMMAND_SET_NOISE_CANCELLING_MODE   = 0x0204;
    public final static int COMMAND_GET_PRESET_EQ               = 0x0205;
    public final static int COMMAND_SET_PRESET_EQ               = 0x0206;
    public final static int COMMAND_GET_AMBIENT_ENHANCER_SETTING= 0x0207;
    public final static int COMMAND_SET_AMBIENT_ENHANCER_SETTING= 0x0208;
    public final static int COMMAND_GET_AUTO_POWER_OFF_SETTING  = 0x0209;
    public final static int COMMAND_SET_AUTO_POWER_OFF_SETTING  = 0x020A;
    public final static int COMMAND_GET_A2DP_STREAM_CODEC_INFO  = 0x0301;
    public final static int COMMAND_GET_BATTERY_REMAINING       = 0x0302;

    /**
     * Each of these ids has bit 14 (0x4000) set, which is the bit GAIAEXCommandPacket.getEvent
     * requires before it decodes an event.
     */
    public final static int COMMAND_REGISTER_NOTIFICATION       = 0x4001;
    public final static int COMMAND_CANCEL_NOTIFICATION         = 0x4002;
    public final static int COMMAND_GET_NOTIFICATION            = 0x4081;
    public final static int COMMAND_EVENT_NOTIFICATION          = 0x4083;

    /**
     * SOURCE retention drops uses of this annotation at compile time; the constants inside are
     * ordinary static ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationEvents {
        /**
         * Returned for any code outside 1 to 5.
         */
        int NOT_NOTIFICATION                        = 0;
        int BATTERY_REMAINING_CHANGED               = 1;
        int A2DP_AUDIO_STREAM_INFO_CHANGED          = 2;
        int NOISE_CANCELLING_MODE_CHANGED           = 3;
        int AMBIENT_ENHANCER_FUNCTION_SETTING_CHANGED=4;
        int VOICE_PROMPT_LANGUAGE_CHANGED           = 5;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ModelId {
        /**
         * Raw one-byte values; no decoder here maps them, so callers compare ints directly.
         */
        int UNKNOWN                                 = 0x00;
        int RP_HD610N_J                             = 0x01;
        int RP_HD610N_F                             = 0x02;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ModelColor {
        /**
         * Values run contiguously from 0x00 to 0x1A; setModelColor sends the chosen one as a
         * single byte.
         */
        int UNSET   = 0x00;
        int A_BLUE  = 0x01;
        int B       = 0x02;
        int C       = 0x03;
        int D_ORANGE= 0x04;
        int E       = 0x05;
        int F       = 0x06;
        int G_GREEN = 0x07;
        int H_GRAY  = 0x08;
        int I       = 0x09;
        int J       = 0x0A;
        int K_BLACK = 0x0B;
        int L       = 0x0C;
        int M       = 0x0D;
        int N_GOLD  = 0x0E;
        int O       = 0x0F;
        int P_PINK  = 0x10;
        int Q       = 0x11;
        int R_RED   = 0x12;
        int S_SILVER= 0x13;
        int T_BROWN = 0x14;
        int U       = 0x15;
        int V_VIOLET= 0x16;
        int W_WHITE = 0x17;
        int X       = 0x18;
        int Y_YELLOW= 0x19;
        int Z_OTHER = 0x1A;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface A2DPCodec {
        int UNKNOWN                                 = 0x00;
        int SBC                                     = 0x01;
        int AAC                                     = 0x02;
        int APTX                                    = 0x03;
        int APTX_LL                                 = 0x04;
        int APTX_HD                                 = 0x05;
        int LDAC                                    = 0x06;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SamplingFrequency {
        /**
         * These are index codes, not rates: 44.1 kHz is carried as 0x08, not 44100, so convert
         * before display.
         */
        int UNKNOWN                                 = 0x00;
        int FS_8000                                 = 0x01;
        int FS_11025                                = 0x02;
        int FS_12000                                = 0x03;
        int FS_16000                                = 0x04;
        int FS_22050                                = 0x05;
        int FS_24000                                = 0x06;
        int FS_32000                                = 0x07;
        int FS_44100                                = 0x08;
        int FS_48000                                = 0x09;
        int FS_64000                                = 0x0A;
        int FS_88200                                = 0x0B;
        int FS_96000                                = 0x0C;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ChannelMode {
        int UNKNOWN                                 = 0x00;
        int MONO                                    = 0x01;
        int DUAL_CHANNEL                            = 0x02;
        int STEREO                                  = 0x03;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VBRFlag {
        /**
         * Read from payload byte 8 of a stream codec reply.
         */
        int CBR                                     = 0x00;
        int VBR                                     = 0x01;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AutoPowerOffMode {
        /**
         * Sent as the first of the two bytes of an auto power off setting, followed by the
         * minutes.
         */
        int MODE_1                                  = 0x00;
        int MODE_2                                  = 0x01;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PresetEQ {
        int OFF                                     = 0x00;
        int EQ_1                                    = 0x01;
        int EQ_2                                    = 0x02;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface NoiseCancellingMode {
        int OFF                                     = 0x00;
        int MODE_A                                  = 0x01;
        int MODE_B                                  = 0x02;
        int MODE_C                                  = 0x03;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface A2DPOptionCodecs {
        /**
         * These are bit flags rather than indexes, so several can be combined with OR, e.g. AAC |
         * LDAC = 0x11. All of them fit in the one byte the setter sends.
         */
        int AAC                                     = 0x01;
        int APTX                                    = 0x02;
        int APTX_LL                                 = 0x04;
        int APTX_HD                                 = 0x08;
        int LDAC                                    = 0x10;
    }

    /**
     * Passes codes 1 to 5 through unchanged. Every other byte, including 0 and negative values,
     * collapses to NOT_NOTIFICATION, so unknown events never escape as raw numbers.
     */
    public static int getNotificationEvent(final byte event) {
        switch (event) {
            case (byte) 1:
                return NotificationEvents.BATTERY_REMAINING_CHANGED;
            case (byte) 2:
                return NotificationEvents.A2DP_AUDIO_STREAM_INFO_CHANGED;
            case (byte) 3:
                return NotificationEvents.NOISE_CANCELLING_MODE_CHANGED;
            case (byte) 4:
                return NotificationEvents.AMBIENT_ENHANCER_FUNCTION_SETTING_CHANGED;
            case (byte) 5:
                return NotificationEvents.VOICE_PROMPT_LANGUAGE_CHANGED;
        }
        return NotificationEvents.NOT_NOTIFICATION;
    }

    /**
     * Reads payload byte 1, after the status or event byte, e.g. {0x00, 0x50} gives 80. A payload
     * under two bytes gives null. The packet must carry a payload at all, since getPayload is used
     * without a null check.
     */
    public static Integer getBatteryRemainingFrom(final GAIAEXCommandPacket cpkt) {
        final byte[] payload = cpkt.getPayload();
        return (payload.length < 2) ? null : GaiaUtils.extractIntFromByteArray(payload, 1, 1, false);
    }

    /**
     * Plain holder of raw codes; codec, samplingFreq, channelMode and vbrFlag take values from the
     * matching annotation groups above.
     */
    public static class A2DPStreamCodecInfo {
        public int codec;
        public int samplingFreq;
        public int channelMode;
        public int bitRate;
        public int vbrFlag;
    }

    /**
     * Needs at least nine payload bytes: byte 0 is the status or event, then codec, sampling index
     * and channel mode, a four-byte bit rate at bytes 4 to 7, and the VBR flag at byte 8. Shorter
     * payloads give null.
     */
    public static A2DPStreamCodecInfo getA2DPStreamCodecInfoFrom(final GAIAEXCommandPacket cpkt) {
        if (cpkt.getPayload().length < 9) {
            return null;
        }

        final A2DPStreamCodecInfo info = new A2DPStreamCodecInfo();

        info.codec = GaiaUtils.extractIntFromByteArray(cpkt.getPayload(), 1, 1, false);
        info.samplingFreq = GaiaUtils.extractIntFromByteArray(cpkt.getPayload(), 2, 1, false);
        info.channelMode = GaiaUtils.extractIntFromByteArray(cpkt.getPayload(), 3, 1, false);
        // This is the only multi-byte field; it is read with the same false reverse flag as the
        // two-byte ids in GAIAEXCommandPacket.
        info.bitRate = GaiaUtils.extractIntFromByteArray(cpkt.getPayload(), 4, 4, false);
        info.vbrFlag = GaiaUtils.extractIntFromByteArray(cpkt.getPayload(), 8, 1, false);

        return info;
    }
}
