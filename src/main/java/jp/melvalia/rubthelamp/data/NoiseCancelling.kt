/*
 * Maps integer raw values to noise-cancelling modes and modes to localized labels; unknown values
 * become UNSET.
 */
package jp.melvalia.rubthelamp.data

import android.content.Context

import jp.solnolor.earphones.R

enum class NoiseCancelling(val rawValue: Int) {
    UNSET(-1),
    OFF(0),
    MODE_A(1),
    MODE_B(2),
    MODE_C(3);

    companion object {
        /**
         * Linear scan of all constants: from(2) gives MODE_B, from(7) gives UNSET.
         */
        fun from(rawValue: Int): NoiseCancelling {
            for (e in NoiseCancelling.values()) {
                if (e.rawValue == rawValue) return e
            }
            return UNSET
        }
    }

    /**
     * MODE_A shows the high label, MODE_B medium, MODE_C low; UNSET falls to R.string.empty.
     */
    fun toString(context: Context): String {
        return when (this) {
            OFF -> context.getString(R.string.noise_cancelling_mode_off)
            MODE_A -> context.getString(R.string.noise_cancelling_mode_high)
            MODE_B -> context.getString(R.string.noise_cancelling_mode_medium)
            MODE_C -> context.getString(R.string.noise_cancelling_mode_low)
            else -> context.getString(R.string.empty)
        }
    }
}
