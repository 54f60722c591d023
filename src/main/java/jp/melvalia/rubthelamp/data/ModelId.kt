/*
 * Maps numeric model codes to the two known models, with UNKNOWN for anything else, and looks up
 * each model's display name in app resources.
 */
package jp.melvalia.rubthelamp.data

import android.content.Context

import jp.solnolor.earphones.R

enum class ModelId(val modelId: Int) {
    UNKNOWN(0x00),
    RP_HD610N_J(0x01),
    RP_HD610N_F(0x02);

    companion object {
        /**
         * Example: 0x03 has no entry and becomes UNKNOWN.
         */
        fun from(modelId: Int): ModelId = values().find { it.modelId == modelId } ?: UNKNOWN
    }

    fun toString(context: Context): String = when (this) {
        UNKNOWN -> context.getString(R.string.empty)
        RP_HD610N_J -> context.getString(R.string.model_id_RP_HD610N_J)
        RP_HD610N_F -> context.getString(R.string.model_id_RP_HD610N_F)
        else -> context.getString(R.string.empty)
    }
}
