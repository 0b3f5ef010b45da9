package com.elrania.mobile.identitynfc

/**
 * Grace period while the user is in another app. Returning within [limitMs]
 * keeps the live link; returning later cancels it.
 *
 * [back] with no prior [left] returns false.
 */
class AwayLimit(private val limitMs: Long = KEEP_LINK_WHILE_AWAY_MS) {
    private var leftAt: Long? = null

    fun left(now: Long) {
        leftAt = now
    }

    fun reset() {
        leftAt = null
    }

    /** True exactly once per away-trip, when the grace period has elapsed. */
    fun back(now: Long): Boolean {
        val gone = leftAt ?: return false
        // Clearing leftAt makes a second back() without left() return false.
        leftAt = null
        // The comparison is strict: leaving at 1000 and returning at 61000 gives exactly 60000,
        // which keeps the link.
        return now - gone > limitMs
    }

    companion object {
        const val KEEP_LINK_WHILE_AWAY_MS = 60_000L
    }
}
