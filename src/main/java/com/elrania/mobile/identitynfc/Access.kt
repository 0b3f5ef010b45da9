package com.elrania.mobile.identitynfc

/**
 * How the chip's gate is opened; [wire] is its string form ('can'/'mrz').
 */
enum class Access(val wire: String) {
    CAN("can"),
    MRZ("mrz");

    companion object {
        /**
         * Matching is exact and case-sensitive. Unknown strings give null.
         */
        fun of(wire: String): Access? = entries.firstOrNull { it.wire == wire }
    }
}
