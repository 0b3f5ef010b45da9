/*
 * Runs the whole presence journey against in-process doubles. Service answers the claim, challenge
 * and evidence paths and checks ECDSA signatures with the key received in the claim. Phone
 * consents, signs, captures fixed step timings and reads a ChipStandIn through the real
 * ChipReader. The claim must come first, because only the claim request sets the key that later
 * assertions are checked against. Tests compare the flow's outcome and reason, and whether the
 * service accepted the evidence and the phone discarded its key.
 */
package app.synobex.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The journey from claim to evidence: PresenceFlow with PresenceClient against an in-process
 * presence service, with the chip read from a chip stand-in over PACE (CAN) or BAC (MRZ).
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceJourneyTest {
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";

    /** A TD1 identity card MRZ, three lines of 30, for a holder born on {@code birth}. */
    static String mrz(String birth) {
        // Builds three 30-character lines. The second starts with the birth value and its check
        // digit, then sex, a fixed expiry with its check digit, and nationality, so only the birth
        // varies between callers.
        String line1 = pad("IDFRAX4RTBPFW46<<<<<<<<<<<<<<<");
        String line2 = pad(birth + HolderAge.checkDigit(birth) + "F300101" + HolderAge.checkDigit("300101") + "FRA");
        return line1 + line2 + pad("MARTIN<<LEA");
    }

    private static String pad(String line) {
        // Appends 30 fillers and cuts at 30, which pads short lines and truncates long ones; an
        // 11-character line gets 19 fillers.
        return (line + "<".repeat(30)).substring(0, 30);
    }

    /** The presence service: checks the integrity token, the key's assertions and the evidence. */
    private static final class Service implements PresenceClient.Transport {
        /**
         * Mode returned in the claim answer; Phone.askChipAccess answers "mrz" with the fixed MRZ
         * keys and any other mode with the CAN.
         */
        final String chipAccess;
        /**
         * A test sets this to 410 so the claim reports a consumed token.
         */
        int claimStatus = 201;
        /**
         * Set from the claim's public key and used to verify every later assertion.
         */
        PublicKey key;
        boolean evidenceAccepted;

        Service(String chipAccess) {
            this.chipAccess = chipAccess;
        }

        @Override
        public PresenceClient.Answer send(String method, URL url, Map<String, String> headers, byte[] body) {
            try {
                switch (url.getPath()) {
                    case "/v1/identity/presence-claim": {
                        JSONObject claim = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        // The key arrives as base64url DER, and its SHA-256 enters the request
                        // hash the integrity token must be bound to. This matches
                        // Phone.integrityToken, which prefixes "integrity:" to the hash it is
                        // given.
                        byte[] der = Base64.getUrlDecoder().decode(claim.getString("publicKey"));
                        key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
                        String bound = "integrity:" + Bytes.base64Url(PresenceBinding.claimRequestHash(TOKEN, Bytes.sha256(der)));
                        // Both the bearer token and the bound integrity token must match,
                        // otherwise the answer is 403 with the attestation-failed code.
                        if (!("Bearer " + TOKEN).equals(headers.get("Authorization")) || !bound.equals(claim.getString("integrityToken"))) {
                            return answer(403, "{\"error\":{\"code\":\"identity_attestation_failed\"}}");
                        }
                        return answer(claimStatus, new JSONObject().put("id", "claim-1")
                                .put("consentVersion", PresenceConsent.VERSION).put("chipAccess", chipAccess).toString());
                    }
                    case "/v1/identity/presence-challenge": {
                        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        // The assertion must be a signature, made with the claimed key, over the
                        // binding of the session id.
                        if (!verified(PresenceBinding.challenge(request.getString("sessionId")), request.getString("assertion"))) {
                            return answer(403, "{}");
                        }
                        // A fixed challenge: two steps, a nonce and an eight-byte chip challenge
                        // in hex.
                        return answer(200, "{\"schema\":\"synobex.presence-challenge.v1\",\"challengeId\":\"challenge-1\","
                                + "\"steps\":[\"turn_left\",\"blink\"],\"nonce\":\"nonce-1\",\"chipChallenge\":\"0011223344556677\"}");
                    }
                    default: {
                        // Any other path is the evidence upload. It holds a four-byte big-endian
                        // manifest length, the manifest JSON, as many selfie bytes as selfie.bytes
                        // states, and the chip JSON in whatever remains.
                        ByteBuffer bundle = ByteBuffer.wrap(body);
                        byte[] manifest = new byte[bundle.getInt()];
                        bundle.get(manifest);
                        JSONObject facts = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
                        byte[] selfie = new byte[facts.getJSONObject("selfie").getInt("bytes")];
                        bundle.get(selfie);
                        byte[] chip = new byte[bundle.remaining()];
                        bundle.get(chip);
                        // The upload counts as well framed only when both manifest hashes match
                        // their parts and the chip JSON has a non-empty dg1.
                        boolean framed = facts.getJSONObject("selfie").getString("sha256").equals(Bytes.hexOf(Bytes.sha256(selfie)))
                                && facts.getJSONObject("chip").getString("sha256").equals(Bytes.hexOf(Bytes.sha256(chip)))
                                && new JSONObject(new String(chip, StandardCharsets.UTF_8)).getString("dg1").length() > 0;
                        // The signed evidence binds the fixed claim, challenge and nonce ids to
                        // the manifest hash; its signature comes in the
                        // X-Synobex-App-Attest-Assertion header.
                        byte[] signed = PresenceBinding.evidence("claim-1", "challenge-1", "nonce-1", Bytes.hexOf(Bytes.sha256(manifest)));
                        evidenceAccepted = framed && verified(signed, headers.get("X-Synobex-App-Attest-Assertion"));
                        return answer(evidenceAccepted ? 201 : 422, "{}");
                    }
                }
            } catch (Exception e) {
                // Any parse, decode or signature error, such as a buffer shorter than its stated
                // lengths, becomes a 400.
                return answer(400, "{}");
            }
        }

        private boolean verified(byte[] message, String assertion) throws Exception {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(message);
            // Assertions are base64url signatures checked with SHA256withECDSA.
            return signature.verify(Base64.getUrlDecoder().decode(assertion));
        }

        private static PresenceClient.Answer answer(int status, String body) {
            return new PresenceClient.Answer(status, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The phone: consents, holds the key, and reads the chip held to it. */
    private static final class Phone implements PresenceFlow.Platform {
        /**
         * A fresh P-256 key pair for each phone; its X.509 encoding is what the claim sends.
         */
        final KeyPair key;
        final ChipStandIn chip;
        final String can;
        /**
         * A test clears this to refuse consent.
         */
        boolean consents = true;
        /**
         * Set by discardKey so tests can check that the flow dropped the key.
         */
        boolean discarded;

        Phone(ChipStandIn chip, String can) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            this.key = generator.generateKeyPair();
            this.chip = chip;
            this.can = can;
        }

        @Override public String packageName() { return "com.elrania.mobile"; }
        @Override public boolean consent() { return consents; }
        @Override public byte[] publicKey() { return key.getPublic().getEncoded(); }
        @Override public String integrityToken(String requestHash) { return "integrity:" + requestHash; }

        @Override
        public ChipAccess askChipAccess(String mode) {
            try {
                // The MRZ values match those given to ChipStandIn in the BAC tests, so both sides
                // derive the same BAC keys. CAN mode uses the phone's CAN, which may differ from
                // the chip's.
                return "mrz".equals(mode) ? ChipAccess.mrz("X4RTBPFW4", "900101", "300101") : ChipAccess.can(can);
            } catch (ChipException e) {
                // askChipAccess declares no checked exception, so a ChipException is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public byte[] sign(byte[] digest) throws Exception {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key.getPrivate());
            // SHA256withECDSA hashes the given digest again before signing; Service verifies the
            // same way, so both sides agree.
            signature.update(digest);
            return signature.sign();
        }

        @Override
        public ChipReader.Reading readChip(ChipAccess access, byte[] challenge) throws ChipException {
            // The service's chip challenge is passed to the reader unchanged.
            return new ChipReader().read(access, challenge, chip, Pace.Keys.RANDOM);
        }

        @Override
        public PresenceFlow.Capture capture(List<String> steps) {
            List<PresenceEvidence.StepTiming> timings = new ArrayList<>();
            // Each step gets a 2000 ms window in order, e.g. with two steps: 0 to 2000 and 2000 to
            // 4000; the capture reports 6000 ms overall.
            for (int i = 0; i < steps.size(); i++) timings.add(new PresenceEvidence.StepTiming(steps.get(i), i * 2000, i * 2000 + 2000));
            // Seven bytes framed by the JPEG start and end markers.
            byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
            return new PresenceFlow.Capture(timings, 6000, new PresenceEvidence.Selfie(jpeg, 480, 640, 5999));
        }

        @Override public void discardKey() { discarded = true; }
    }

    private static PresenceFlow flow(Service service, Phone phone) {
        return new PresenceFlow(new PresenceClient(PresenceClient.PRODUCTION, service), phone);
    }

    @Test
    public void aCanReadOverPaceCompletesTheJourney() throws Exception {
        Service service = new Service("can");
        // Chip and phone share the CAN, and the DG1 birth makes the holder an adult.
        ChipStandIn chip = new ChipStandIn("123456", "X4RTBPFW4", "900101", "300101", mrz("900101"));
        Phone phone = new Phone(chip, "123456");
        PresenceFlow flow = flow(service, phone);
        assertEquals(SynobexIdentity.Outcome.COMPLETED, flow.run(TOKEN));
        // Success means both that the service accepted the evidence and that the phone discarded
        // its key.
        assertTrue(service.evidenceAccepted);
        assertTrue(phone.discarded);
    }

    @Test
    public void anMrzReadOverBacCompletesTheJourney() throws Exception {
        Service service = new Service("mrz");
        ChipStandIn passport = new ChipStandIn(null, "X4RTBPFW4", "900101", "300101", mrz("900101"));
        assertEquals(SynobexIdentity.Outcome.COMPLETED, flow(service, new Phone(passport, null)).run(TOKEN));
        assertTrue(service.evidenceAccepted);
    }

    @Test
    public void theJourneyStopsAtAWrongCanAMinorARefusalAndAConsumedToken() throws Exception {
        // The chip's CAN differs from the phone's, so PACE fails and the flow reports
        // chip_read_failed.
        PresenceFlow wrongCan = flow(new Service("can"),
                new Phone(new ChipStandIn("654321", "X4RTBPFW4", "900101", "300101", mrz("900101")), "123456"));
        assertEquals(SynobexIdentity.Outcome.UNAVAILABLE, wrongCan.run(TOKEN));
        assertEquals("chip_read_failed", wrongCan.reason);

        // Same keys as the success case, but the DG1 birth makes the holder a minor.
        PresenceFlow minor = flow(new Service("can"),
                new Phone(new ChipStandIn("123456", "X4RTBPFW4", "150101", "300101", mrz("150101")), "123456"));
        assertEquals(SynobexIdentity.Outcome.UNAVAILABLE, minor.run(TOKEN));
        assertEquals("holder_not_adult", minor.reason);

        // No chip is given, because a refusal ends the flow before any read; the key is still
        // discarded.
        Phone refusing = new Phone(null, "123456");
        refusing.consents = false;
        PresenceFlow refused = flow(new Service("can"), refusing);
        assertEquals(SynobexIdentity.Outcome.REFUSED, refused.run(TOKEN));
        assertTrue(refusing.discarded);

        Service consumed = new Service("can");
        consumed.claimStatus = 410;
        // A 410 from the claim maps to token_consumed.
        PresenceFlow spent = flow(consumed, new Phone(null, "123456"));
        assertEquals(SynobexIdentity.Outcome.UNAVAILABLE, spent.run(TOKEN));
        assertEquals("token_consumed", spent.reason);

        PresenceFlow malformed = flow(new Service("can"), new Phone(null, "123456"));
        // A three-character token is refused as invalid_token before any chip is needed.
        assertEquals(SynobexIdentity.Outcome.UNAVAILABLE, malformed.run("abc"));
        assertEquals("invalid_token", malformed.reason);
    }

    @Test
    public void theChipReaderRefusesForbiddenCommandsAndReadsDg1UnderSecureMessaging() throws Exception {
        // Apdu.check rejects instruction 0xD6 before anything is sent.
        assertThrows(ChipException.class, () -> Apdu.check(Apdu.Command.of(0xD6, 0, 0, new byte[] {1})));
        ChipStandIn chip = new ChipStandIn("123456", "X4RTBPFW4", "900101", "300101", mrz("900101"));
        // A null challenge is accepted here, and the reading reports access "pace-can".
        ChipReader.Reading reading = new ChipReader().read(ChipAccess.can("123456"), null, chip, Pace.Keys.RANDOM);
        assertEquals("pace-can", reading.access);
        assertEquals(mrz("900101"), HolderAge.mrz(reading.dg1));
        assertEquals(HolderAge.ADULT, HolderAge.of(reading.dg1, LocalDate.of(2026, 12, 16)));
        // dg15 is null because the chip holds no DG15 file.
        assertNull(reading.dg15);
        // HolderAge also works on a DG1 built by hand, without a chip.
        assertEquals(HolderAge.MINOR, HolderAge.of(Tlv.encode(0x61, Tlv.encode(0x5F1F,
                mrz("081217").getBytes(StandardCharsets.US_ASCII))), LocalDate.of(2026, 12, 16)));
        // A birth value one digit off changes the BAC keys, so the chip's MAC check fails and it
        // answers 63 00, which the reader reports as ACCESS_DENIED.
        ChipException denied = assertThrows(ChipException.class, () -> new ChipReader().read(ChipAccess.mrz("X4RTBPFW4", "900102", "300101"),
                null, new ChipStandIn(null, "X4RTBPFW4", "900101", "300101", mrz("900101")), Pace.Keys.RANDOM));
        assertEquals(ChipException.Kind.ACCESS_DENIED, denied.kind);
    }
}
