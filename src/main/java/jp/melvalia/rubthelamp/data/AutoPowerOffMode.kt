/*
 * Parses a raw auto power-off mode number; any value other than 0 or 1 comes back as UNSET, never
 * null.
 */
package jp.melvalia.rubthelamp.data

enum class AutoPowerOffMode(val rawValue: Int) {
    UNSET(-1),
    MODE_1(0),
    MODE_2(1);

    companion object {
        fun from(rawValue: Int): AutoPowerOffMode {
            for (mode in values()) {
                if (mode.rawValue == rawValue) {
                    return mode
                }
            }
            return UNSET
        }
    }
}
