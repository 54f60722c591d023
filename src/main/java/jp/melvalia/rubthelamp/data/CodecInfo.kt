/*
 * Converts Bluetooth A2DP codec settings between Android's BluetoothCodecConfig,
 * GAIAExPanoem.A2DPStreamCodecInfo and an enum-based value of its own. Each secondary constructor
 * maps its source field by field: the companion from() of each enum handles the platform config,
 * and the outer companion helpers handle the stream info. toBluetoothCodecConfig maps the value
 * back to the platform type. Any value without a counterpart falls to a NONE, INVALID or DEFAULT
 * member instead of throwing. Because of that, the mappings are lossy, and converting a value out
 * and back in can change it.
 */
package jp.melvalia.rubthelamp.data

import android.bluetooth.BluetoothCodecConfig
import jp.melvalia.lib.barista.plugin.panoem.GAIAExPanoem

data class CodecInfo @JvmOverloads constructor(
    val type: CodecType = CodecType.CODEC_TYPE_INVALID,
    val sampleRate: SampleRate = SampleRate.SAMPLE_RATE_NONE,
    val bitsPerSample: BitsPerSample = BitsPerSample.BITS_PER_SAMPLE_NONE,
    val channelMode: ChannelMode = ChannelMode.CHANNEL_MODE_NONE,
    val vbrFlag: VBRFlag? = null,
    val ldacSpecific: LDACPlaybackQuality = LDACPlaybackQuality.LDAC_DEFAULT
) {

    /**
     * Reads codecType, sampleRate, bitsPerSample, channelMode and codecSpecific1 through the
     * enums' from() functions, and leaves vbrFlag null. ldacSpecific is decoded from
     * codecSpecific1 whatever the codec is, so an SBC config whose codecSpecific1 is 1001 still
     * yields LDAC_BALANCED.
     */
    constructor(codecConfig: BluetoothCodecConfig) : this(
        CodecType.from(codecConfig),
        SampleRate.from(codecConfig),
        BitsPerSample.from(codecConfig),
        ChannelMode.from(codecConfig),
        ldacSpecific = LDACPlaybackQuality.from(codecConfig)
    )

    /**
     * The stream info supplies no LDAC quality here, so ldacSpecific stays LDAC_DEFAULT and
     * vbrFlag stays null.
     */
    constructor(streamCodec: GAIAExPanoem.A2DPStreamCodecInfo) : this(
        codecTypeFrom(streamCodec),
        sampleRateFrom(streamCodec),
        bitsPerSampleFrom(streamCodec),
        channelModeFrom(streamCodec)
    )

    /**
     * Builds a platform config with default priority and all four codec-specific values set to
     * zero, so ldacSpecific is not carried over. For example, LDAC at 96000 Hz, 24-bit, stereo and
     * LDAC_BALANCED becomes SOURCE_CODEC_TYPE_LDAC, SAMPLE_RATE_96000, BITS_PER_SAMPLE_24 and
     * CHANNEL_MODE_STEREO with codecSpecific1 0. LDACPlaybackQuality.from then reads that config
     * back as LDAC_DEFAULT.
     */
    fun toBluetoothCodecConfig(): BluetoothCodecConfig {
        val codecType = when (this.type) {
            CodecType.CODEC_TYPE_SBC        -> BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC
            CodecType.CODEC_TYPE_AAC        -> BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC
            CodecType.CODEC_TYPE_APTX       -> BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX
            CodecType.CODEC_TYPE_APTX_HD    -> BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD
            CodecType.CODEC_TYPE_LDAC       -> BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC
            // aptX-LL is given no platform codec constant here and is sent as invalid.
            CodecType.CODEC_TYPE_APTX_LL    -> BluetoothCodecConfig.SOURCE_CODEC_TYPE_INVALID
            CodecType.CODEC_TYPE_INVALID    -> BluetoothCodecConfig.SOURCE_CODEC_TYPE_INVALID
        }
        val priority = BluetoothCodecConfig.CODEC_PRIORITY_DEFAULT
        // The platform side only gets rates from 44100 up. Lower rates and 64000 fall to NONE, so
        // SAMPLE_RATE_32000 becomes SAMPLE_RATE_NONE.
        val sampleRate = when (this.sampleRate) {
            SampleRate.SAMPLE_RATE_44100    -> BluetoothCodecConfig.SAMPLE_RATE_44100
            SampleRate.SAMPLE_RATE_48000    -> BluetoothCodecConfig.SAMPLE_RATE_48000
            SampleRate.SAMPLE_RATE_88200    -> BluetoothCodecConfig.SAMPLE_RATE_88200
            SampleRate.SAMPLE_RATE_96000    -> BluetoothCodecConfig.SAMPLE_RATE_96000
            SampleRate.SAMPLE_RATE_176400   -> BluetoothCodecConfig.SAMPLE_RATE_176400
            SampleRate.SAMPLE_RATE_192000   -> BluetoothCodecConfig.SAMPLE_RATE_192000
            else                            -> BluetoothCodecConfig.SAMPLE_RATE_NONE
        }
        val bitsPerSample = when (this.bitsPerSample) {
            BitsPerSample.BITS_PER_SAMPLE_16    -> BluetoothCodecConfig.BITS_PER_SAMPLE_16
            BitsPerSample.BITS_PER_SAMPLE_24    -> BluetoothCodecConfig.BITS_PER_SAMPLE_24
            BitsPerSample.BITS_PER_SAMPLE_32    -> BluetoothCodecConfig.BITS_PER_SAMPLE_32
            else                                -> BluetoothCodecConfig.BITS_PER_SAMPLE_NONE
        }
        // Dual channel has no branch here and is sent as CHANNEL_MODE_NONE.
        val channelMode = when (this.channelMode) {
            ChannelMode.CHANNEL_MODE_MONO   -> BluetoothCodecConfig.CHANNEL_MODE_MONO
            ChannelMode.CHANNEL_MODE_STEREO -> BluetoothCodecConfig.CHANNEL_MODE_STEREO
            else                            -> BluetoothCodecConfig.CHANNEL_MODE_NONE
        }
        val codecSpecific1 = 0L
        val codecSpecific2 = 0L
        val codecSpecific3 = 0L
        val codecSpecific4 = 0L
        return BluetoothCodecConfig(codecType, priority, sampleRate, bitsPerSample, channelMode, codecSpecific1, codecSpecific2, codecSpecific3, codecSpecific4)
    }

    companion object {
        /**
         * Because aptX-LL maps to INVALID, neither conversion into this class ever produces
         * CODEC_TYPE_APTX_LL.
         */
        fun codecTypeFrom(codecInfo: GAIAExPanoem.A2DPStreamCodecInfo) = when (codecInfo.codec) {
            GAIAExPanoem.A2DPCodec.SBC -> CodecType.CODEC_TYPE_SBC
            GAIAExPanoem.A2DPCodec.AAC -> CodecType.CODEC_TYPE_AAC
            GAIAExPanoem.A2DPCodec.APTX -> CodecType.CODEC_TYPE_APTX
            GAIAExPanoem.A2DPCodec.APTX_LL -> CodecType.CODEC_TYPE_INVALID // aptX-LL is not mapped
            GAIAExPanoem.A2DPCodec.APTX_HD -> CodecType.CODEC_TYPE_APTX_HD
            GAIAExPanoem.A2DPCodec.LDAC -> CodecType.CODEC_TYPE_LDAC
            else -> CodecType.CODEC_TYPE_INVALID
        }

        /**
         * UNKNOWN and any unlisted frequency give SAMPLE_RATE_NONE. This source never yields the
         * 176400 or 192000 members.
         */
        fun sampleRateFrom(codecInfo: GAIAExPanoem.A2DPStreamCodecInfo) = when (codecInfo.samplingFreq) {
            GAIAExPanoem.SamplingFrequency.UNKNOWN -> SampleRate.SAMPLE_RATE_NONE
            GAIAExPanoem.SamplingFrequency.FS_8000 -> SampleRate.SAMPLE_RATE_8000
            GAIAExPanoem.SamplingFrequency.FS_11025 -> SampleRate.SAMPLE_RATE_11025
            GAIAExPanoem.SamplingFrequency.FS_12000 -> SampleRate.SAMPLE_RATE_12000
            GAIAExPanoem.SamplingFrequency.FS_16000 -> SampleRate.SAMPLE_RATE_16000
            GAIAExPanoem.SamplingFrequency.FS_22050 -> SampleRate.SAMPLE_RATE_22050
            GAIAExPanoem.SamplingFrequency.FS_24000 -> SampleRate.SAMPLE_RATE_24000
            GAIAExPanoem.SamplingFrequency.FS_32000 -> SampleRate.SAMPLE_RATE_32000
            GAIAExPanoem.SamplingFrequency.FS_44100 -> SampleRate.SAMPLE_RATE_44100
            GAIAExPanoem.SamplingFrequency.FS_48000 -> SampleRate.SAMPLE_RATE_48000
            GAIAExPanoem.SamplingFrequency.FS_64000 -> SampleRate.SAMPLE_RATE_64000
            GAIAExPanoem.SamplingFrequency.FS_88200 -> SampleRate.SAMPLE_RATE_88200
            GAIAExPanoem.SamplingFrequency.FS_96000 -> SampleRate.SAMPLE_RATE_96000
            else -> SampleRate.SAMPLE_RATE_NONE
        }

        /**
         * Matches the stream's bitRate field against the sample widths 16, 24 and 32. Any other
         * number, for example 20, gives BITS_PER_SAMPLE_NONE, the same result as 0.
         */
        fun bitsPerSampleFrom(codecInfo: GAIAExPanoem.A2DPStreamCodecInfo) = when (codecInfo.bitRate) {
            0    -> BitsPerSample.BITS_PER_SAMPLE_NONE
            16   -> BitsPerSample.BITS_PER_SAMPLE_16
            24   -> BitsPerSample.BITS_PER_SAMPLE_24
            32   -> BitsPerSample.BITS_PER_SAMPLE_32
            else -> BitsPerSample.BITS_PER_SAMPLE_NONE
        }

        /**
         * This is the only path that yields CHANNEL_MODE_DUAL_CHANNEL. Any unlisted mode gives
         * CHANNEL_MODE_NONE.
         */
        fun channelModeFrom(codecInfo: GAIAExPanoem.A2DPStreamCodecInfo) = when (codecInfo.channelMode) {
            GAIAExPanoem.ChannelMode.MONO -> ChannelMode.CHANNEL_MODE_MONO
            GAIAExPanoem.ChannelMode.DUAL_CHANNEL -> ChannelMode.CHANNEL_MODE_DUAL_CHANNEL
            GAIAExPanoem.ChannelMode.STEREO -> ChannelMode.CHANNEL_MODE_STEREO
            else -> ChannelMode.CHANNEL_MODE_NONE
        }
    }

    /**
     * value is the display label, and it is not used by any of the mappings.
     */
    enum class CodecType(val value: String) {
        CODEC_TYPE_INVALID("INVALID"),
        CODEC_TYPE_SBC("SBC"),
        CODEC_TYPE_AAC("AAC"),
        CODEC_TYPE_APTX("aptX"),
        CODEC_TYPE_APTX_HD("aptX-HD"),
        CODEC_TYPE_APTX_LL("aptX-LL"),
        CODEC_TYPE_LDAC("LDAC");

        companion object {
            /**
             * Every platform codec type other than the five listed becomes CODEC_TYPE_INVALID, and
             * aptX-LL is never produced here.
             */
            fun from(codecConfig: BluetoothCodecConfig) =
                when (codecConfig.codecType) {
                    BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC      -> CODEC_TYPE_SBC
                    BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC      -> CODEC_TYPE_AAC
                    BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX     -> CODEC_TYPE_APTX
                    BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD  -> CODEC_TYPE_APTX_HD
                    BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC     -> CODEC_TYPE_LDAC
                    else                                            -> CODEC_TYPE_INVALID
                }
        }
    }

    /**
     * value is the rate in hertz, with 0 meaning none.
     */
    enum class SampleRate(val value: Int) {
        SAMPLE_RATE_NONE(0),
        SAMPLE_RATE_8000(8000),
        SAMPLE_RATE_11025(11025),
        SAMPLE_RATE_12000(12000),
        SAMPLE_RATE_16000(16000),
        SAMPLE_RATE_22050(22050),
        SAMPLE_RATE_24000(24000),
        SAMPLE_RATE_32000(32000),
        SAMPLE_RATE_44100(44100),
        SAMPLE_RATE_48000(48000),
        SAMPLE_RATE_64000(64000),
        SAMPLE_RATE_88200(88200),
        SAMPLE_RATE_96000(96000),
        SAMPLE_RATE_176400(176400),
        SAMPLE_RATE_192000(192000);

        companion object {
            /**
             * Only the platform rates from 44100 to 192000 are recognised. Anything else becomes
             * SAMPLE_RATE_NONE.
             */
            fun from(codecConfig: BluetoothCodecConfig) =
                when (codecConfig.sampleRate) {
                    BluetoothCodecConfig.SAMPLE_RATE_NONE       -> SAMPLE_RATE_NONE
                    BluetoothCodecConfig.SAMPLE_RATE_44100      -> SAMPLE_RATE_44100
                    BluetoothCodecConfig.SAMPLE_RATE_48000      -> SAMPLE_RATE_48000
                    BluetoothCodecConfig.SAMPLE_RATE_88200      -> SAMPLE_RATE_88200
                    BluetoothCodecConfig.SAMPLE_RATE_96000      -> SAMPLE_RATE_96000
                    BluetoothCodecConfig.SAMPLE_RATE_176400     -> SAMPLE_RATE_176400
                    BluetoothCodecConfig.SAMPLE_RATE_192000     -> SAMPLE_RATE_192000
                    else                                        -> SAMPLE_RATE_NONE
                }
        }
    }

    /**
     * value is the sample width in bits, with 0 meaning none.
     */
    enum class BitsPerSample(val value: Int) {
        BITS_PER_SAMPLE_NONE(0),
        BITS_PER_SAMPLE_16(16),
        BITS_PER_SAMPLE_24(24),
        BITS_PER_SAMPLE_32(32);

        companion object {
            fun from(codecConfig: BluetoothCodecConfig) =
                when (codecConfig.bitsPerSample) {
                    BluetoothCodecConfig.BITS_PER_SAMPLE_NONE   -> BITS_PER_SAMPLE_NONE
                    BluetoothCodecConfig.BITS_PER_SAMPLE_16     -> BITS_PER_SAMPLE_16
                    BluetoothCodecConfig.BITS_PER_SAMPLE_24     -> BITS_PER_SAMPLE_24
                    BluetoothCodecConfig.BITS_PER_SAMPLE_32     -> BITS_PER_SAMPLE_32
                    else                                        -> BITS_PER_SAMPLE_NONE
                }
        }
    }

    /**
     * The platform side only gives mono, stereo or none; dual channel comes only from stream info.
     */
    enum class ChannelMode(val value: Int) {
        CHANNEL_MODE_NONE(0),
        CHANNEL_MODE_MONO(1),
        CHANNEL_MODE_DUAL_CHANNEL(2),
        CHANNEL_MODE_STEREO(3);

        companion object {
            fun from(codecConfig: BluetoothCodecConfig) =
                when (codecConfig.channelMode) {
                    BluetoothCodecConfig.CHANNEL_MODE_MONO      -> CHANNEL_MODE_MONO
                    BluetoothCodecConfig.CHANNEL_MODE_STEREO    -> CHANNEL_MODE_STEREO
                    else                                        -> CHANNEL_MODE_NONE
                }
        }
    }

    /**
     * Neither constructor nor toBluetoothCodecConfig reads or sets this flag.
     */
    enum class VBRFlag(val value: Int) {
        VBR_FLAG_CBR(0),
        VBR_FLAG_VBR(1)
    }

    /**
     * value is the number that is matched against the platform config's codecSpecific1.
     */
    enum class LDACPlaybackQuality(val value: Long) {
        LDAC_DEFAULT(0L),
        LDAC_OPTIMIZED_AUDIO(1000L),
        LDAC_BALANCED(1001L),
        LDAC_OPTIMIZED_CONNECTION(1002L),
        LDAC_BEST_EFFORT(1003L);

        companion object {
            /**
             * An unrecognised codecSpecific1, such as 5, also gives LDAC_DEFAULT. The result
             * therefore cannot tell a zero from an unknown value.
             */
            fun from(codecConfig: BluetoothCodecConfig) =
                when (codecConfig.codecSpecific1) {
                    0L      -> LDAC_DEFAULT
                    1000L   -> LDAC_OPTIMIZED_AUDIO
                    1001L   -> LDAC_BALANCED
                    1002L   -> LDAC_OPTIMIZED_CONNECTION
                    1003L   -> LDAC_BEST_EFFORT
                    else    -> LDAC_DEFAULT
                }
        }
    }
}
