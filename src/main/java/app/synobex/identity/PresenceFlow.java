package app.synobex.identity;

import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

/**
 * The complete presence journey behind injectable platform doors, so the
 * ordering and every terminal rule are testable off-device. The run's key is
 * discarded whatever the outcome.
 */
final class PresenceFlow {

    /** Everything the flow needs from the device, as straight-line doors. */
    interface Platform {
        String packageName();

        /** True when the user gave consent. */
        boolean consent() throws InterruptedException;

        byte[] publicKey() throws Exception;

        /** Integrity token bound to the given request hash. */
        String integrityToken(String requestHash) throws Exception;

        /** Null when chip access is not given. */
        ChipAccess askChipAccess(String mrzHint) throws InterruptedException;

        byte[] sign(byte[] digest) throws Exception;

        /** Null on user cancellation; throws on chip failure. */
        ChipReader.Reading readChip(ChipAccess access, byte[] chipChallenge)
                throws ChipException, InterruptedException;

        /** Null on user cancellation; throws on camera unavailability. */
        Capture capture(List<String> steps) throws Exception;

        /** Wipes the run's key; called on every terminal path. */
        void discardKey();
    }

    /** Result of the capture: step timings, duration and selfie. */
    static final class Capture {
        final List<PresenceEvidence.StepTiming> steps;
        final int durationMs;
        final PresenceEvidence.Selfie selfie;

        Capture(List<PresenceEvidence.StepTiming> steps, int durationMs,
                PresenceEvidence.Selfie selfie) {
            this.steps = steps;
            this.durationMs = durationMs;
            this.selfie = selfie;
        }
    }

    private final PresenceClient client;
    private final Platform platform;
    private final Clock clock;

    /** The integrator-visible reason code of the most recent terminal. */
    String reason = "";

    PresenceFlow(PresenceClient client, Platform platform, Clock clock) {
        this.client = client;
        this.platform = platform;
        this.clock = clock;
    }

    PresenceFlow(PresenceClient client, Platform platform) {
        this(client, platform, Clock.systemUTC());
    }

    /** Runs the journey and reduces it to exactly one outcome. */
    SynobexIdentity.Outcome run(String token) {
        try {
            return journey(token);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by catching the exception.
            Thread.currentThread().interrupt();
            reason = "cancelled";
            return SynobexIdentity.Outcome.CANCELLED;
        } finally {
            // Whatever happened, the run's key is gone.
            platform.discardKey();
        }
    }

    private SynobexIdentity.Outcome journey(String token) throws InterruptedException {
        // Structural token check before anything resource-bearing.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            return unavailable("invalid_token");
        }

        if (!platform.consent()) {
            reason = "consent_refused";
            return SynobexIdentity.Outcome.REFUSED;
        }

        byte[] keyId;
        byte[] publicKey;
        String integrityToken;
        try {
            publicKey = platform.publicKey();
            // The key id is the SHA-256 of the DER public key; the same bytes are sent as keyId on
            // later requests.
            keyId = Bytes.sha256(publicKey);
            byte[] claimHash = PresenceBinding.claimRequestHash(token, keyId);
            integrityToken = platform.integrityToken(Bytes.base64Url(claimHash));
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception exception) {
            // Attestation-service and key faults collapse to one leaf.
            return unavailable("attestation_unavailable");
        }
        PresenceClient.Claim claim;
        try {
            claim = client.claim(token, platform.packageName(), publicKey, integrityToken);
        } catch (PresenceClient.Failure failure) {
            // The reason is the failure kind in lower case, e.g. "app_not_allowed".
            return unavailable(failure.kind.name().toLowerCase(Locale.ROOT));
        }
        return continueWithClaim(keyId, claim);
    }

    private SynobexIdentity.Outcome continueWithClaim(
            byte[] keyId,
            PresenceClient.Claim claim
    ) throws InterruptedException {
        // MRZ exactly when the service asked for it, CAN otherwise.
        ChipAccess access = platform.askChipAccess("mrz".equals(claim.chipAccess) ? "mrz" : "can");
        if (access == null) return cancelled();

        PresenceClient.Challenge challenge;
        try {
            byte[] attestationChallenge = PresenceBinding.challenge(claim.id);
            byte[] assertion = platform.sign(attestationChallenge);
            challenge = client.challenge(claim.id, keyId, assertion);
        } catch (InterruptedException ex) {
            throw ex;
        } catch (PresenceClient.Failure failure) {
            return unavailable(failure.kind.name().toLowerCase(Locale.ROOT));
        } catch (Exception exception) {
            return unavailable("key_unavailable");
        }

        ChipReader.Reading chip;
        try {
            chip = platform.readChip(access, challenge.chipChallenge);
        } catch (ChipException ex) {
            return unavailable("chip_read_failed");
        }
        if (chip == null) return cancelled();

        // Only adult holders continue; the age comes from the chip's DG1.
        if (HolderAge.of(chip.dg1, LocalDate.now(clock)) != HolderAge.ADULT) {
            chip.wipe();
            return unavailable("holder_not_adult");
        }
        // The evidence is taken out before wiping the reading. From here on only chipEvidence
        // holds the chip data, and the finally below wipes it.
        byte[] chipEvidence = chip.evidence();
        chip.wipe();

        byte[] bundle = null;
        Capture capture = null;
        try {
            // Checked inside the try so the finally still wipes chipEvidence on this exit.
            if (chipEvidence.length > PresenceEvidence.CHIP_MAX_BYTES) {
                return unavailable("chip_too_large");
            }
            capture = platform.capture(challenge.steps);
            if (capture == null) return cancelled();
            if (capture.selfie.jpeg.length > PresenceEvidence.SELFIE_MAX_BYTES) {
                return unavailable("selfie_unavailable");
            }

            byte[] manifest = PresenceEvidence.manifest(
                    claim.id, challenge.challengeId, challenge.nonce,
                    capture.steps, capture.durationMs, capture.selfie, chipEvidence);
            // The evidence assertion binds the manifest digest, never the body.
            byte[] manifestDigest = Bytes.sha256(manifest);
            byte[] evidenceChallenge = PresenceBinding.evidence(
                    claim.id, challenge.challengeId, challenge.nonce,
                    Bytes.hexOf(manifestDigest));
            byte[] assertion = platform.sign(evidenceChallenge);

            bundle = PresenceEvidence.body(manifest, capture.selfie.jpeg, chipEvidence);
            client.evidence(keyId, assertion, bundle);
            // Clears any reason left from an earlier run.
            reason = "";
            return SynobexIdentity.Outcome.COMPLETED;
        } catch (InterruptedException ex) {
            throw ex;
        } catch (PresenceClient.Failure failure) {
            return unavailable(failure.kind.name().toLowerCase(Locale.ROOT));
        } catch (Exception exception) {
            return unavailable("capture_failed");
        } finally {
            // Runs on every exit of this block, including cancellation and failures.
            Bytes.wipe(chipEvidence);
            Bytes.wipe(bundle);
            if (capture != null) Bytes.wipe(capture.selfie.jpeg);
        }
    }

    private SynobexIdentity.Outcome unavailable(String why) {
        reason = why;
        return SynobexIdentity.Outcome.UNAVAILABLE;
    }

    private SynobexIdentity.Outcome cancelled() {
        reason = "cancelled";
        return SynobexIdentity.Outcome.CANCELLED;
    }
}
