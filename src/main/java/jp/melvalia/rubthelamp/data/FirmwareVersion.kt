/*
 * Represents a three-part firmware version, parsed either from a four-digit hex code or from
 * comma-separated decimals, printed as dotted decimals and ordered by isGreaterThan. The all-zero
 * NONE value stands for an unknown version, and isValid and isGreaterThan treat it as invalid.
 */
package jp.melvalia.rubthelamp.data

data class FirmwareVersion(val major: Int, val minor: Int, val maintenance: Int) {
    companion object {
        fun from(version: String): FirmwareVersion? {
            if (version.length != 4) {
                return null
            }
            // Example: "0A12" gives major 0x0A = 10, minor 1 and maintenance 2, printed as 10.1.2.
            val major: Int = version.substring(0, 2).toIntOrNull(16) ?: return null
            val minor: Int = version.substring(2, 3).toIntOrNull(16) ?: return null
            val maintenance: Int = version.substring(3, 4).toIntOrNull(16) ?: return null
            return FirmwareVersion(major, minor, maintenance)
        }

        fun fromString(version: String): FirmwareVersion? {
            // Example: "1,2,3" gives 1.2.3; any number of parts other than three, or a part that
            // is not a number, gives null.
            val of = version.split(",")
            if (of.size != 3) {
                return null
            }
            val major: Int = of[0].toIntOrNull() ?: return null
            val minor: Int = of[1].toIntOrNull() ?: return null
            val maintenance: Int = of[2].toIntOrNull() ?: return null
            return FirmwareVersion(major, minor, maintenance)
        }

        val NONE = FirmwareVersion(0, 0, 0)
    }

    override fun toString(): String = intArrayOf(major, minor, maintenance).joinToString(".")

    override fun equals(other: Any?): Boolean {
        if (other !is FirmwareVersion) return false
        return major == other.major && minor == other.minor && maintenance == other.maintenance
    }

    private var valid: Boolean = false

    fun setValid(isValid: Boolean) {
        valid = isValid
    }

    fun isValid(): Boolean {
        // Reads only the three fields; the flag set by setValid plays no part here.
        return !((this.major == 0x00) and (this.minor == 0x00) and (this.maintenance == 0x00))
    }

    fun isGreaterThan(comp: FirmwareVersion): Boolean {
        // If either side is 0.0.0 the result is false, and equal versions also give false.
        if (!this.isValid() or !comp.isValid()) return false
        if (this.major > comp.major) return true
        if (this.major < comp.major) return false
        if (this.minor > comp.minor) return true
        if (this.minor < comp.minor) return false
        if (this.maintenance > comp.maintenance) return true
        if (this.maintenance < comp.maintenance) return false
        return false
    }
}
