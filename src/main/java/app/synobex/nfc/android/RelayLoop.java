/*
 * Relays a card read directed by a remote gateway. The first request sends the access key, and
 * each reply carries either the next card command or the final Summary. Every card response goes
 * back with the sequence number of the command it answers. Cancellation, thread interrupt and the
 * deadline are checked before each network or card step, gateway I/O failures are retried, and the
 * key, commands and responses are zeroed once used.
 */
package app.synobex.nfc.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.LongSupplier;

public final class RelayLoop {
    /**
     * Receives the number of the command being answered (0 for the opening request), the key only
     * on that opening request, and the card reply or null.
     */
    public interface Gateway { NfcProtocol.Exchange exchange(NfcProtocol.Lease lease, int sequence, NfcProtocol.AccessKey key, byte[] response) throws IOException; }
    public interface Card { byte[] transceive(byte[] apdu) throws IOException; }
    public interface Cancellation { boolean cancelled(); }

    /**
     * Thrown by a gateway to stop at once; exchange rethrows it without retrying.
     */
    public static final class Rejected extends IOException {
        public Rejected() { super("Lecture NFC indisponible."); }
    }

    private final Gateway gateway;
    private final Card card;
    private final Cancellation cancellation;
    private final LongSupplier elapsed;
    /**
     * Compared against elapsedMs in the same unit; reading stops once elapsed reaches it.
     */
    private final long deadline;

    public RelayLoop(Gateway gateway, Card card, Cancellation cancellation, LongSupplier elapsedMs, long deadlineMs) {
        this.gateway = gateway;
        this.card = card;
        this.cancellation = cancellation;
        this.elapsed = elapsedMs;
        this.deadline = deadlineMs;
    }

    private void active() throws IOException {
        if (cancellation.cancelled() || Thread.currentThread().isInterrupted() || elapsed.getAsLong() >= deadline) {
            throw new IOException("Lecture NFC annulée ou expirée.");
        }
    }

    private NfcProtocol.Exchange exchange(NfcProtocol.Lease lease, int sequence, NfcProtocol.AccessKey key, byte[] response)
            throws IOException {
        // attempts counts retries already made, so the gateway is called at most three times per
        // step before the connection error is thrown.
        int attempts = 0;
        while (true) {
            active();
            try {
                return gateway.exchange(lease, sequence, key, response);
            } catch (Rejected definitive) {
                throw definitive;
            } catch (IOException retryable) {
                // Other I/O failures are retried at most twice.
                if (attempts >= 2) throw new IOException("Connexion interrompue. Recommencez la lecture.");
                // Checking again before looping means a cancellation or expiry during the failed
                // call ends the read without another request.
                active();
                attempts++;
            }
        }
    }

    /**
     * The array becomes the key's own storage and is zeroed when the read ends, or at once if it
     * is not six digits.
     */
    public NfcProtocol.Summary read(NfcProtocol.Lease lease, char[] can) throws IOException {
        return read(lease, NfcProtocol.AccessKey.can(can));
    }

    /**
     * Starts at sequence 0 with the key and no response. A reply holding command 1 is sent to the
     * card, its response goes back as sequence 1, and so on until a reply holds a Summary.
     */
    public NfcProtocol.Summary read(NfcProtocol.Lease lease, NfcProtocol.AccessKey key) throws IOException {
        byte[] response = null;
        int sequence = 0;
        try {
            while (true) {
                active();
                NfcProtocol.Exchange step = exchange(lease, sequence, sequence == 0 ? key : null, response);
                active();
                if (response != null) {
                    Arrays.fill(response, (byte) 0);
                    response = null;
                }
                // The key was consumed by the opening exchange, so it is zeroed right after; later
                // passes repeat the wipe on zeroed arrays.
                key.wipe();
                if (step.result() != null) return step.result();
                byte[] apdu = step.apdu();
                try {
                    // Each command must be numbered exactly one above the last answered one, so a
                    // skipped or repeated step ends the read.
                    if (step.sequence() != sequence + 1 || step.sequence() > NfcProtocol.MAX_COMMANDS) throw new IOException("Séquence NFC interrompue.");
                    NfcProtocol.checkApdu(apdu);
                    active();
                    response = card.transceive(apdu);
                    if (response == null || response.length < 2 || response.length > NfcProtocol.MAX_APDU) throw new IOException("Réponse NFC invalide.");
                    sequence = step.sequence();
                } finally {
                    // This also clears the array held in the Exchange record, since it is the same
                    // array.
                    if (apdu != null) Arrays.fill(apdu, (byte) 0);
                }
            }
        } finally {
            // Runs on every exit, including failures before the first exchange succeeds.
            key.wipe();
            if (response != null) Arrays.fill(response, (byte) 0);
        }
    }
}
