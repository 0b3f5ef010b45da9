package com.elrania.mobile.identitynfc

/**
 * Holds a video capability until its deadline.
 */
class VideoHandoff {
    private var capability: String? = null
    private var deadline: Long = 0

    /** Park a capability until [deadline]. */
    fun offer(capability: String, deadline: Long) {
        // If this throws, nothing is stored and any previously parked capability stays as it was.
        CaptureLink.videoLink(capability) // validate before accepting
        this.capability = capability
        this.deadline = deadline
    }

    /** Whether a capability is parked and still valid at [now]. */
    fun available(now: Long): Boolean {
        // The deadline is exclusive: at now == deadline the capability is already dropped.
        if (now >= deadline) clear()
        return capability != null
    }

    /**
     * Consumes the parked capability and returns its video link, or null when
     * none is available at [now].
     */
    fun take(now: Long): String? {
        if (!available(now)) return null
        val capability = this.capability ?: return null
        // Cleared before the link is built, so each capability is handed out at most once.
        clear()
        return CaptureLink.videoLink(capability)
    }

    /** Forgets the parked capability. */
    fun clear() {
        capability = null
        deadline = 0
    }
}
