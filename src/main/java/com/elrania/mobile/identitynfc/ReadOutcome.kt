package com.elrania.mobile.identitynfc

import app.synobex.nfc.android.NfcProtocol

/**
 * The outcome of a full read attempt.
 */
sealed class ReadOutcome {
    /**
     * The read ran its course. [incomplete] is a chip-side reason the read
     * could not be finished; [summary] is the reader's own report.
     */
    data class Completed(
        val summary: NfcProtocol.Summary,
        val incomplete: Incomplete?,
    ) : ReadOutcome() {
        /** True when nothing is incomplete and the data signature passed. */
        val confirmsRead: Boolean
            get() = incomplete == null &&
                summary.dataSignature().status() == "passed"
    }

    /**
     * The read did not run at all, so there is no summary; [failure] says why.
     */
    data class Failed(val failure: Failure) : ReadOutcome()

    /**
     * A read that could not be confirmed end to end.
     */
    enum class Incomplete {
        /** The chip refused the CAN. */
        CAN_REFUSED,

        /** The chip refused the MRZ. */
        MRZ_REFUSED,

        /** Refused before authentication, on the CAN path. */
        CARD_NOT_COMPATIBLE,

        /** Refused before authentication, on the MRZ path. */
        DOCUMENT_NOT_COMPATIBLE,

        /** Neither refusal was seen, yet the read did not complete. */
        CHIP_READ_INCOMPLETE,
    }

    /**
     * Why the read did not run.
     *
     * [keepsLink] tells whether the link stays usable after this failure.
     */
    enum class Failure(val keepsLink: Boolean) {
        /**
         * Only NOT_CONFIGURED, REQUEST_CLOSED and LINK_REFUSED leave the link unusable; every
         * other failure keeps it.
         */
        CANCELLED(true),
        EXPIRED(true),
        CONTACT_LOST(true),
        PHONE_UNSUPPORTED(true),
        NETWORK(true),
        SERVICE_UNAVAILABLE(true),
        NOT_CONFIGURED(false),
        REQUEST_CLOSED(false),
        LINK_REFUSED(false),
        ATTEMPT_REPLACED(true),
        RATE_LIMITED(true),
        REFUSED(true),
        UNEXPECTED_RESPONSE(true),
    }

    companion object {
        const val READ_INCOMPLETE = "nfc_read_incomplete"

        /**
         * Classify the reader's own report when it could not finish the read.
         *
         * Returns null unless the data signature is unavailable because the read
         * was incomplete. [access] is the key the chip was offered.
         */
        fun incomplete(
            summary: NfcProtocol.Summary,
            card: ObservedCard,
            access: Access = Access.CAN,
        ): Incomplete? {
            val signature = summary.dataSignature()
            // Only an unavailable signature whose reason is READ_INCOMPLETE is classified. A
            // passed signature, or one unavailable for any other reason, gives null.
            if (signature.status() != "unavailable" ||
                signature.reason() != READ_INCOMPLETE
            ) return null
            // [access] defaults to CAN, so a caller on the MRZ path must pass Access.MRZ or it
            // gets the CAN variants.
            val viaMrz = access == Access.MRZ
            // A key refusal is checked first, so when both flags are set the result is a refusal,
            // not an incompatibility.
            if (card.keyRefused) {
                return if (viaMrz) Incomplete.MRZ_REFUSED else Incomplete.CAN_REFUSED
            }
            if (card.refusedBeforeAuthentication) {
                return if (viaMrz) Incomplete.DOCUMENT_NOT_COMPATIBLE else Incomplete.CARD_NOT_COMPATIBLE
            }
            return Incomplete.CHIP_READ_INCOMPLETE
        }

        /**
         * The when has no else, so a new gateway failure value will not compile until it is mapped
         * here.
         */
        fun failure(gateway: SynobexGateway.Failure?): Failure = when (gateway) {
            // A missing gateway failure is reported as a network failure.
            null, SynobexGateway.Failure.NETWORK -> Failure.NETWORK
            SynobexGateway.Failure.UNAVAILABLE -> Failure.SERVICE_UNAVAILABLE
            SynobexGateway.Failure.NOT_CONFIGURED -> Failure.NOT_CONFIGURED
            SynobexGateway.Failure.ATTEMPT_EXPIRED -> Failure.EXPIRED
            SynobexGateway.Failure.REQUEST_CLOSED -> Failure.REQUEST_CLOSED
            SynobexGateway.Failure.LINK_REFUSED -> Failure.LINK_REFUSED
            SynobexGateway.Failure.ATTEMPT_REPLACED -> Failure.ATTEMPT_REPLACED
            SynobexGateway.Failure.RATE_LIMITED -> Failure.RATE_LIMITED
            SynobexGateway.Failure.REFUSED -> Failure.REFUSED
            SynobexGateway.Failure.INVALID_RESPONSE -> Failure.UNEXPECTED_RESPONSE
            SynobexGateway.Failure.ABORTED -> Failure.CANCELLED
        }
    }
}
