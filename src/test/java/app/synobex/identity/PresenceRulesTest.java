/*
 * Checks the rules under the presence check without a network: the consent notice built from the
 * packaged raw document, the mapping from service statuses and error codes to PresenceClient
 * failure kinds, and the framing of the evidence body. Each failure case builds a client whose
 * transport returns one fixed answer, so only the client's own mapping is exercised.
 */
package app.synobex.identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the presence check rests on: the pinned consent document, status mappings, framing. */
@RunWith(RobolectricTestRunner.class)
public class PresenceRulesTest {

    private static byte[] consentDocument() throws Exception {
        // Reads the packaged consent document as raw bytes, which notice then parses.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.synobex_presence_consent_v3)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theConsentDocumentIsPinnedAndNamesOnlyASuitableMerchant() throws Exception {
        byte[] document = consentDocument();
        // The merchant name is filled into the first section's text.
        PresenceConsent.Notice notice = PresenceConsent.notice(document, "Boutique Lumière");
        assertEquals("Vérification de votre identité", notice.title);
        assertEquals(List.of("chipReading", "faceAnalysis"), List.of(notice.boxes.get(0)[0], notice.boxes.get(1)[0]));
        assertEquals("Boutique Lumière vous demande de prouver votre identité. Synobex réalise la vérification pour son "
                + "compte et ne lui transmet que le résultat.", notice.sections.get(0)[1]);
        // Changing one byte near the end makes notice return null, so an edited document is
        // rejected rather than shown.
        document[document.length - 2] = ' ';
        assertNull(PresenceConsent.notice(document, "Boutique Lumière"));
        // A line break, more than 80 characters or only blanks each fall back to the generic
        // label.
        assertEquals(PresenceConsent.GENERIC_MERCHANT, PresenceConsent.merchantLabel("Boutique\nLumière"));
        assertEquals(PresenceConsent.GENERIC_MERCHANT, PresenceConsent.merchantLabel("x".repeat(81)));
        assertEquals(PresenceConsent.GENERIC_MERCHANT, PresenceConsent.merchantLabel("  "));
        // withMerchant replaces the {entreprise} placeholder with the label it is given.
        assertEquals("L’entreprise qui demande cette vérification vous demande",
                PresenceConsent.withMerchant("{entreprise} vous demande", PresenceConsent.GENERIC_MERCHANT));
    }

    private static PresenceClient answering(int status, String body) {
        // The transport ignores method, URL, headers and body and returns the same answer to every
        // request.
        return new PresenceClient(PresenceClient.PRODUCTION,
                (method, url, headers, bytes) -> new PresenceClient.Answer(status, body.getBytes(StandardCharsets.UTF_8)));
    }

    private static PresenceClient.Failure.Kind claimFailure(int status, String body) {
        // Runs claim with placeholder arguments and returns the kind of the failure it throws.
        return assertThrows(PresenceClient.Failure.class, () -> answering(status, body).claim("t", "p", new byte[1], "i")).kind;
    }

    @Test
    public void serviceAnswersMapToFailureKinds() {
        // A 410 on claim means a consumed token, while a 410 on challenge, or on evidence without
        // the expired code, means an invalid token.
        assertEquals(PresenceClient.Failure.Kind.TOKEN_CONSUMED, claimFailure(410, ""));
        // A 403 or 503 is split by the error code in the body; without a known code it falls back
        // to APP_NOT_ALLOWED or UNAVAILABLE.
        assertEquals(PresenceClient.Failure.Kind.ATTESTATION_FAILED, claimFailure(403, "{\"error\":{\"code\":\"identity_attestation_failed\"}}"));
        assertEquals(PresenceClient.Failure.Kind.APP_NOT_ALLOWED, claimFailure(403, "{}"));
        assertEquals(PresenceClient.Failure.Kind.ATTESTATION_UNAVAILABLE, claimFailure(503, "{\"error\":{\"code\":\"identity_attestation_unavailable\"}}"));
        assertEquals(PresenceClient.Failure.Kind.UNAVAILABLE, claimFailure(503, "{}"));
        assertEquals(PresenceClient.Failure.Kind.INVALID_TOKEN, claimFailure(401, ""));
        // A 200 claim naming another consent version is refused even though the status is a
        // success.
        assertEquals(PresenceClient.Failure.Kind.CONSENT_VERSION_MISMATCH, claimFailure(200, "{\"id\":\"c\",\"consentVersion\":\"identity-verification-v2\"}"));
        // A 500 with an empty body maps to MALFORMED_RESPONSE.
        assertEquals(PresenceClient.Failure.Kind.MALFORMED_RESPONSE, claimFailure(500, ""));
        assertEquals(PresenceClient.Failure.Kind.INVALID_TOKEN,
                assertThrows(PresenceClient.Failure.class, () -> answering(410, "").challenge("s", new byte[1], new byte[1])).kind);
        // This challenge answer, with no steps and a chipChallenge different from the journey
        // test's, is rejected as malformed.
        assertEquals(PresenceClient.Failure.Kind.MALFORMED_RESPONSE, assertThrows(PresenceClient.Failure.class,
                () -> answering(200, "{\"schema\":\"synobex.presence-challenge.v1\",\"challengeId\":\"c\",\"steps\":[],"
                        + "\"nonce\":\"n\",\"chipChallenge\":\"00112233445566AA\"}").challenge("s", new byte[1], new byte[1])).kind);
        assertEquals(PresenceClient.Failure.Kind.CHALLENGE_REJECTED, assertThrows(PresenceClient.Failure.class,
                () -> answering(410, "{\"error\":{\"code\":\"identity_challenge_expired\"}}").evidence(new byte[1], new byte[1], new byte[1])).kind);
        assertEquals(PresenceClient.Failure.Kind.INVALID_TOKEN, assertThrows(PresenceClient.Failure.class,
                () -> answering(410, "{}").evidence(new byte[1], new byte[1], new byte[1])).kind);
        assertEquals(PresenceClient.Failure.Kind.CHIP_UNAVAILABLE, assertThrows(PresenceClient.Failure.class,
                () -> answering(503, "{\"error\":{\"code\":\"identity_chip_unavailable\"}}").evidence(new byte[1], new byte[1], new byte[1])).kind);
    }

    @Test
    public void theEvidenceBundleIsFramedByItsManifest() {
        PresenceEvidence.Selfie selfie = new PresenceEvidence.Selfie(new byte[] {1, 2, 3}, 480, 640, 10);
        byte[] chip = {9, 9};
        byte[] manifest = PresenceEvidence.manifest("s", "c", "n",
                List.of(new PresenceEvidence.StepTiming("blink", 0, 2000)), 4000, selfie, chip);
        String text = new String(manifest, StandardCharsets.UTF_8);
        // The manifest records the selfie size and embeds a chip section carrying its schema.
        assertEquals(true, text.contains("\"bytes\":3") && text.contains("\"chip\":{\"schema\":\"kyckyde.presence-chip.v1\""));
        ByteBuffer body = ByteBuffer.wrap(PresenceEvidence.body(manifest, selfie.jpeg, chip));
        // The body starts with the manifest length as a four-byte big-endian int, ByteBuffer's
        // default order, then the manifest, selfie and chip bytes with no separators.
        assertEquals(manifest.length, body.getInt());
        byte[] rest = new byte[body.remaining()];
        body.get(rest);
        assertArrayEquals(Bytes.concat(manifest, selfie.jpeg, chip), rest);
    }
}
