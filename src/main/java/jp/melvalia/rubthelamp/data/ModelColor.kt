/*
 * Maps the numeric colour codes 0x00 to 0x1a to enum values and gives a display string from app
 * resources.
 */
package jp.melvalia.rubthelamp.data

import android.content.Context

import jp.solnolor.earphones.R

enum class ModelColor(val rawValue: Int) {
    UNSET(0x00),
    A_BLUE(0x01),
    B(0x02),
    C(0x03),
    D_ORANGE(0x04),
    E(0x05),
    F(0x06),
    G_GREEN(0x07),
    H_GRAY(0x08),
    I(0x09),
    J(0x0a),
    K_BLACK(0x0b),
    L(0x0c),
    M(0x0d),
    N_GOLD(0x0e),
    O(0x0f),
    P_PINK(0x10),
    Q(0x11),
    R_RED(0x12),
    S_SILVER(0x13),
    T_BROWN(0x14),
    U(0x15),
    V_VIOLET(0x16),
    W_WHITE(0x17),
    X(0x18),
    Y_YELLOW(0x19),
    Z_OTHER(0x1a);

    companion object {
        /**
         * Any code with no matching entry, such as 0x1b, falls back to UNSET.
         */
        fun from(modelColor: Int): ModelColor = values().find { it.rawValue == modelColor } ?: UNSET
    }

    /**
     * Only UNSET, K_BLACK and T_BROWN have their own strings; every other colour gets the
     * R.string.empty resource.
     */
    fun toString(context: Context): String = when (this) {
        UNSET -> context.getString(R.string.model_color_unset)
        K_BLACK -> context.getString(R.string.model_color_black)
        T_BROWN -> context.getString(R.string.model_color_brown)
        else -> context.getString(R.string.empty)
    }
}
