/*
 * Derives whether a connection favours sound quality or connectivity, either from the
 * optional-codec list or from the LDAC playback setting in a CodecInfo.
 */
package jp.melvalia.rubthelamp.data

enum class ConnectionMode(val mode: Int) {
    NONE(-1),

    SOUND_QUALITY(0),

    CONNECTIVITY(1);

    companion object {
        fun getCodecMode(
            optionCodecs: List<A2DPOptionCodecs>
        ): ConnectionMode {
            return if (optionCodecs.isNotEmpty()) SOUND_QUALITY else CONNECTIVITY
        }

        fun getLDACMode(
            codecInfo: CodecInfo
        ): ConnectionMode {
            // Any LDAC setting other than the two listed maps to NONE.
            return when (codecInfo.ldacSpecific) {
                CodecInfo.LDACPlaybackQuality.LDAC_OPTIMIZED_AUDIO -> SOUND_QUALITY
                CodecInfo.LDACPlaybackQuality.LDAC_BEST_EFFORT -> CONNECTIVITY
                else -> NONE
            }
        }
    }
}
