/*
 * Lists audio-prompt languages by raw number and turns each into its display string from app
 * resources.
 */
package jp.melvalia.rubthelamp.data

import android.content.Context
import jp.solnolor.earphones.R

enum class AudioPromptLanguage(val rawValue: Int) {
    UNSET(-1),
    JAPANESE(0),
    ENGLISH(1),
    GERMAN(2),
    FRENCH(3),
    FRENCH_CA(4);

    fun toString(context: Context): String {
        return when (this) {
            JAPANESE -> {
                context.getString(R.string.language_jp)
            }
            ENGLISH -> {
                context.getString(R.string.language_en)
            }
            GERMAN -> {
                context.getString(R.string.language_de)
            }
            FRENCH -> {
                context.getString(R.string.language_fr)
            }
            else -> {
                context.getString(R.string.empty)
            }
        }
    }

    companion object {
        fun from(number: Int): AudioPromptLanguage? {
            // Returns null for any number outside -1..4 rather than UNSET.
            return values().find { it.rawValue == number }
        }
    }
}
