/*
 * Parses a raw auto power-off time, returning NONE for 0, the matching entry for 5, 10, 30 or 60,
 * and UNDEFINED for anything else, such as 15.
 */
package jp.melvalia.rubthelamp.data

enum class AutoPowerOffTime(val rawValue: Int) {
    UNDEFINED(-1),
    NONE(0),
    MINUTE_5(5),
    MINUTE_10(10),
    MINUTE_30(30),
    MINUTE_60(60);

    companion object {
        fun from(rawValue: Int): AutoPowerOffTime {
            if (rawValue == 0) {
                return NONE
            }
            for (time in values()) {
                if (time.rawValue == rawValue) {
                    return time
                }
            }
            return UNDEFINED
        }
    }
}
