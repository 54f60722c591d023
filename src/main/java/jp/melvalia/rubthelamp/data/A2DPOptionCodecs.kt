/*
 * Maps each optional A2DP codec to one bit, so a set of codecs fits in one Int: toFlags ORs a list
 * into a mask, toList splits a mask back into codecs, and from matches only a single exact value.
 */
package jp.melvalia.rubthelamp.data

enum class A2DPOptionCodecs(val rawValue: Int) {
    /**
     * No option.
     */
    NONE(0x00),

    /**
     * AAC
     */
    AAC(0x01),

    /**
     * aptX
     */
    APTX(0x02),

    /**
     * aptX LL
     */
    APTX_LL(0x04),

    APTX_HD(0x08),
    LDAC(0x10);

    companion object {
        val priorityConnectivity = emptyList<A2DPOptionCodecs>()
        val prioritySoundQuality = listOf(
            AAC,
            APTX,
            APTX_HD,
            LDAC
        )

        fun toList(flags: Int): List<A2DPOptionCodecs> {
            // NONE is 0, so its test always fails and it is never listed; e.g. flags 0x11 give
            // [AAC, LDAC].
            return values().filter { opt ->
                flags and opt.rawValue != NONE.rawValue
            }
        }

        fun toFlags(flags: List<A2DPOptionCodecs>): Int {
            var totalFlag = NONE.rawValue
            flags.forEach { code ->
                totalFlag = totalFlag or code.rawValue
            }
            return totalFlag
        }

        fun from(rawValue: Int): A2DPOptionCodecs? {
            return values().find {
                it.rawValue == rawValue
            }
        }

        fun all(): Int {
            return AAC.rawValue or APTX.rawValue or APTX_LL.rawValue or LDAC.rawValue or APTX_HD.rawValue
        }
    }
}
