/*
 * Runs one chip read in two calls: open() gets a lease from the gateway, then read() relays the
 * card through RelayLoop under that lease and turns its result or exception into a ReadOutcome.
 * The lease, the deadline and the cancelled flag are shared state. open() sets the lease and the
 * deadline, cancel() sets the flag, and both open() and read() stop on it. A read() before a
 * successful open() returns CANCELLED, and the key passed to read() is zeroed on every path.
 */
package com.elrania.mobile.identitynfc

import app.synobex.nfc.android.NfcProtocol
import app.synobex.nfc.android.RelayLoop
import java.io.IOException
import java.util.UUID
import java.util.function.LongSupplier
import kotlin.math.min

/**
 * Orchestrates a chip read: opens a lease, relays the card through [RelayLoop],
 * and classifies every outcome while wiping the access keys.
 */
class ChipReading(
    private val gateway: SynobexGateway,
    private val elapsed: () -> Long,
) {
    /**
     * Volatile so that a value written on one thread, such as the cancel flag polled by the relay,
     * is seen by the others.
     */
    @Volatile
    var lease: NfcProtocol.Lease? = null
        private set
    /**
     * Taken once, at construction, so the time budget starts when the reading is created, not when
     * open() is called.
     */
    private val started = elapsed()
    @Volatile
    var deadline = started + NfcProtocol.MAX_DURATION_MS
        private set
    @Volatile
    var cancelled = false
        private set

    /**
     * Opens the lease. A transient failure is retried immediately, at most twice,
     * until the deadline passes or the reading is cancelled.
     */
    fun open(attemptId: String = UUID.randomUUID().toString()): ReadOutcome.Failed? {
        var transient = 0
        while (!cancelled) {
            if (elapsed() >= deadline) return ReadOutcome.Failed(ReadOutcome.Failure.EXPIRED)
            try {
                val opened = gateway.begin(attemptId)
                lease = opened.lease
                // The server's remaining time can only shorten the deadline: at elapsed 5000 with
                // remainingMs 20000, a deadline of 30000 becomes 25000.
                deadline = min(deadline, elapsed() + opened.remainingMs)
                // A cancel that arrives during begin() leaves a lease open, so that lease is
                // cancelled on the server before CANCELLED is reported.
                if (cancelled) {
                    gateway.cancelRemotely(opened.lease)
                    return ReadOutcome.Failed(ReadOutcome.Failure.CANCELLED)
                }
                return null
            } catch (rejected: RelayLoop.Rejected) {
                // Rejected by the server: not retried.
                return failed(gateway.lastFailure)
            } catch (e: IOException) {
                transient += 1
                // The first two IOExceptions are retried with no delay; the third returns the
                // gateway's last recorded failure.
                if (transient > 2) return failed(gateway.lastFailure)
            }
        }
        // Reached only when the cancel flag ends the retry loop.
        return ReadOutcome.Failed(ReadOutcome.Failure.CANCELLED)
    }

    fun read(card: RelayLoop.Card, key: CharArray): ReadOutcome {
        val opened = lease
        // Wrapped before the early return, so the same observer feeds the incomplete check and
        // classify().
        val observed = ObservedCard(card)
        if (opened == null || cancelled) {
            key.fill('\u0000')
            return ReadOutcome.Failed(ReadOutcome.Failure.CANCELLED)
        }
        var accessKey: NfcProtocol.AccessKey? = null
        return try {
            accessKey = AccessKeys.relay(gateway.access, key)
            if (accessKey == null) ReadOutcome.Failed(ReadOutcome.Failure.REFUSED)
            else {
                val result = RelayLoop(
                    gateway,
                    observed,
                    RelayLoop.Cancellation { cancelled },
                    LongSupplier { elapsed() },
                    deadline,
                ).read(opened, accessKey)
                // A cancel that lands while the relay is finishing still wins over its result.
                if (cancelled) ReadOutcome.Failed(ReadOutcome.Failure.CANCELLED)
                else ReadOutcome.Completed(result!!, ReadOutcome.incomplete(result, observed, gateway.access))
            }
        } catch (failure: Exception) {
            ReadOutcome.Failed(classify(failure, observed))
        } finally {
            // Runs on success, on refusal and on exception alike.
            accessKey?.wipe()
            key.fill('\u0000')
        }
    }

    fun cancel() {
        cancelled = true
        gateway.abort()
    }

    /**
     * The order of checks matters: a cancel outranks everything, and a phone limit outranks lost
     * contact. Only after those do the deadline and then the gateway's recorded failure decide. If
     * none of them applies, the failure is UNEXPECTED_RESPONSE.
     */
    private fun classify(stopped: Exception, card: ObservedCard): ReadOutcome.Failure {
        if (cancelled) return ReadOutcome.Failure.CANCELLED
        if (card.unsupportedCommand) return ReadOutcome.Failure.PHONE_UNSUPPORTED
        if (card.contactLost) return ReadOutcome.Failure.CONTACT_LOST
        if (elapsed() >= deadline) return ReadOutcome.Failure.EXPIRED
        return gateway.lastFailure?.let { failed(it).failure }
            ?: ReadOutcome.Failure.UNEXPECTED_RESPONSE
    }

    private fun failed(failure: SynobexGateway.Failure?): ReadOutcome.Failed =
        ReadOutcome.Failed(
            if (cancelled) ReadOutcome.Failure.CANCELLED else ReadOutcome.failure(failure),
        )
}
