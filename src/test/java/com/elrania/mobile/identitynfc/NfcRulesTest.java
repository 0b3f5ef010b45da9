/*
 * Checks the pieces the chip read is built from, each on its own: parsing the capture link,
 * filtering commands before they reach the card, the relay loop's sequencing and retries, the
 * gateway adapter's parsing and status mapping, classifying an incomplete read, the key rules, the
 * time-away limit and the one-shot video handoff. The gateway and the card are replaced by lambdas
 * and an interceptor, so no network or device is involved.
 */
package com.elrania.mobile.identitynfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.synobex.nfc.android.NfcProtocol;
import app.synobex.nfc.android.RelayLoop;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the NFC read rests on, from the capture link to the classified outcome. */
@RunWith(RobolectricTestRunner.class)
public class NfcRulesTest {
    /**
     * 43 characters is the capability length the link parser accepts; one character fewer is
     * refused below.
     */
    private static final String CAPABILITY = "A".repeat(43);
    /**
     * A lease with a random session id and a deadline a minute ahead, shared by the relay and
     * exchange tests.
     */
    private static final NfcProtocol.Lease LEASE =
            new NfcProtocol.Lease(UUID.randomUUID().toString(), "B".repeat(43), Instant.now().plusSeconds(60));

    @Test
    public void captureLinksAreOnlyTheGatewaysOwn() {
        // Only the exact host and path, with nothing between the path and the fragment, yield the
        // capability; another path, an explicit port, another host or a query all give null.
        assertEquals(CAPABILITY, CaptureLink.INSTANCE.capability("https://veridex.example/nfc-capture#" + CAPABILITY));
        assertNull(CaptureLink.INSTANCE.capability("https://veridex.example/verify-identity#" + CAPABILITY));
        assertNull(CaptureLink.INSTANCE.capability("https://veridex.example:8443/nfc-capture#" + CAPABILITY));
        assertNull(CaptureLink.INSTANCE.capability("https://other.example/nfc-capture#" + CAPABILITY));
        assertNull(CaptureLink.INSTANCE.capability("https://veridex.example/nfc-capture?x=1#" + CAPABILITY));
        assertNull(CaptureLink.INSTANCE.capability("https://veridex.example/nfc-capture#" + CAPABILITY.substring(1)));
        assertEquals("https://veridex.example/verify-identity#" + CAPABILITY, CaptureLink.INSTANCE.videoLink(CAPABILITY));
    }

    @Test
    public void onlyAllowedApdusReachTheCard() {
        // checkApdu returns normally for an allowed command and throws IllegalArgumentException
        // otherwise, so these two plain calls pass only if nothing is thrown.
        NfcProtocol.checkApdu(new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C, 0x02, 0x3F, 0x00});
        NfcProtocol.checkApdu(new byte[] {0x00, 0x22, (byte) 0xC1, (byte) 0xA4});
        assertThrows(IllegalArgumentException.class, () -> NfcProtocol.checkApdu(new byte[] {0x00, (byte) 0xD6, 0, 0, 1, 1}));
        assertThrows(IllegalArgumentException.class, () -> NfcProtocol.checkApdu(new byte[] {0x00, 0x22, 0x41, (byte) 0xB6}));
        assertThrows(IllegalArgumentException.class, () -> NfcProtocol.checkApdu(new byte[] {(byte) 0x80, (byte) 0xB0, 0, 0}));
        assertThrows(IllegalArgumentException.class, () -> NfcProtocol.checkApdu(new byte[45 - 1]));
        byte[] external = new byte[46];
        external[1] = (byte) 0x82;
        external[4] = 40;
        NfcProtocol.checkApdu(external);
        // The array is reused, so the only change between the passing and the failing check is the
        // fifth byte going from 40 to 39.
        external[4] = 39;
        assertThrows(IllegalArgumentException.class, () -> NfcProtocol.checkApdu(external));
    }

    /** A gateway that answers from a script: an Exchange, or an IOException to throw. */
    private static RelayLoop.Gateway scripted(Deque<Object> script, List<Integer> sequences) {
        // A scripted RelayLoop.Rejected also goes through the instanceof IOException branch, which
        // is the only way this lambda throws.
        return (lease, sequence, key, response) -> {
            sequences.add(sequence);
            // An empty script makes poll return null, which the cast hands back as a null
            // exchange.
            Object next = script.poll();
            if (next instanceof IOException failure) throw failure;
            return (NfcProtocol.Exchange) next;
        };
    }

    private static final NfcProtocol.Summary PASSED = new NfcProtocol.Summary(
            new NfcProtocol.Check("passed", "ok"), new NfcProtocol.Check("unavailable", "none"));

    @Test
    public void theRelayFollowsTheSequenceRetriesTwiceAndStopsAtTheDeadline() throws Exception {
        byte[] select = {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00};
        List<Integer> sequences = new ArrayList<>();
        List<byte[]> sent = new ArrayList<>();
        // The relay opens at sequence 0, gets command 1, sends it to the card and then reports at
        // sequence 1; both failures are retried with the same sequence, so the recorded list is 0,
        // 1, 1, 1.
        Deque<Object> script = new ArrayDeque<>(List.of(NfcProtocol.Exchange.command(1, select.clone()),
                new IOException("lost"), new IOException("lost"), NfcProtocol.Exchange.finished(PASSED)));
        char[] can = "123456".toCharArray();
        NfcProtocol.Summary summary = new RelayLoop(scripted(script, sequences), apdu -> {
            sent.add(apdu.clone());
            return new byte[] {(byte) 0x90, 0x00};
        }, () -> false, () -> 0, 120_000).read(LEASE, can);
        assertEquals(PASSED, summary);
        assertEquals(List.of(0, 1, 1, 1), sequences);
        assertArrayEquals(select, sent.get(0));
        // read wipes the CAN array it was given, leaving six zero chars.
        assertArrayEquals(new char[6], can);

        // Three failures in a row are one more than two retries allow, so the IOException reaches
        // the caller.
        Deque<Object> failing = new ArrayDeque<>(List.of(new IOException(), new IOException(), new IOException()));
        assertThrows(IOException.class, () -> new RelayLoop(scripted(failing, new ArrayList<>()), apdu -> apdu,
                () -> false, () -> 0, 120_000).read(LEASE, "123456".toCharArray()));
        // Rejected is not retried: the gateway is called once, and the finished exchange after it
        // is never used.
        Deque<Object> rejected = new ArrayDeque<>(List.of(new RelayLoop.Rejected(), NfcProtocol.Exchange.finished(PASSED)));
        List<Integer> once = new ArrayList<>();
        assertThrows(RelayLoop.Rejected.class, () -> new RelayLoop(scripted(rejected, once), apdu -> apdu,
                () -> false, () -> 0, 120_000).read(LEASE, "123456".toCharArray()));
        assertEquals(1, once.size());
        // The first command is numbered 2 where 1 follows sequence 0, and the relay refuses it
        // with IOException.
        Deque<Object> skipping = new ArrayDeque<>(List.of(NfcProtocol.Exchange.command(2, select.clone())));
        assertThrows(IOException.class, () -> new RelayLoop(scripted(skipping, new ArrayList<>()), apdu -> apdu,
                () -> false, () -> 0, 120_000).read(LEASE, "123456".toCharArray()));
        // The fourth argument returning 120,000 against the 120,000 budget makes the read end with
        // IOException, matching the deadline in the test name.
        assertThrows(IOException.class, () -> new RelayLoop(scripted(new ArrayDeque<>(), new ArrayList<>()), apdu -> apdu,
                () -> false, () -> 120_000, 120_000).read(LEASE, "123456".toCharArray()));
    }

    /** A gateway adapter whose every request gets this answer. */
    private static SynobexGateway answering(int code, String json, String date) {
        // The interceptor builds every response itself, so no connection is opened; the adapter's
        // clock is fixed at the same instant as the Date header used below.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response.Builder answer = new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(code).message("-").header("Content-Type", "application/json")
                    .body(ResponseBody.create(json, MediaType.get("application/json")));
            if (date != null) answer.header("Date", date);
            return answer.build();
        }).build();
        return new SynobexGateway(CAPABILITY, HttpUrl.get("https://gateway.example/v1/identity/nfc"), client,
                () -> Instant.parse("2026-12-16T10:00:00Z").toEpochMilli(), Consent.V1, Access.CAN);
    }

    private static String lease(String expiresAt) {
        return "{\"sessionId\":\"" + UUID.randomUUID() + "\",\"token\":\"" + "C".repeat(43) + "\",\"expiresAt\":\"" + expiresAt + "\"}";
    }

    @Test
    public void theLeaseDeadlineComesFromTheServersClock() throws Exception {
        String date = "Wed, 16 Dec 2026 10:00:00 GMT";
        // The server Date and the fixed clock sit at the same instant and the lease ends one
        // minute later, yet 59,000 ms remain, a second short of the minute.
        assertEquals(59_000, answering(200, lease("2026-12-16T10:01:00Z"), date).begin("a").getRemainingMs());
        // Without a Date header, the same kind of five-minute lease yields 120,000 ms rather than
        // 300,000.
        assertEquals(120_000, answering(200, lease("2026-12-16T10:05:00Z"), null).begin("a").getRemainingMs());
        // When the server clock is known, a five-minute lease is refused as an invalid response
        // instead of being shortened.
        SynobexGateway tooLong = answering(200, lease("2026-12-16T10:05:00Z"), date);
        assertThrows(RelayLoop.Rejected.class, () -> tooLong.begin("a"));
        assertEquals(SynobexGateway.Failure.INVALID_RESPONSE, tooLong.getLastFailure());
        // A deadline a minute before the server's clock is classed as an expired attempt.
        SynobexGateway past = answering(200, lease("2026-12-16T09:59:00Z"), date);
        assertThrows(RelayLoop.Rejected.class, () -> past.begin("a"));
        assertEquals(SynobexGateway.Failure.ATTEMPT_EXPIRED, past.getLastFailure());
    }

    @Test
    public void gatewayAnswersAreCheckedAndStatusesMapped() throws Exception {
        // The same 503 maps to NOT_CONFIGURED or UNAVAILABLE depending on the error code in the
        // body, and nfc_session_expired means ATTEMPT_EXPIRED only with 400; a 302 and an
        // unmatched 400 fall to INVALID_RESPONSE and REFUSED.
        assertEquals(SynobexGateway.Failure.NOT_CONFIGURED, SynobexGateway.Companion.failure(503, "nfc_not_configured"));
        assertEquals(SynobexGateway.Failure.UNAVAILABLE, SynobexGateway.Companion.failure(503, "nfc_session_expired"));
        assertEquals(SynobexGateway.Failure.ATTEMPT_EXPIRED, SynobexGateway.Companion.failure(400, "nfc_session_expired"));
        assertEquals(SynobexGateway.Failure.REQUEST_CLOSED, SynobexGateway.Companion.failure(410, null));
        assertEquals(SynobexGateway.Failure.LINK_REFUSED, SynobexGateway.Companion.failure(404, null));
        assertEquals(SynobexGateway.Failure.ATTEMPT_REPLACED, SynobexGateway.Companion.failure(409, null));
        assertEquals(SynobexGateway.Failure.RATE_LIMITED, SynobexGateway.Companion.failure(429, null));
        assertEquals(SynobexGateway.Failure.INVALID_RESPONSE, SynobexGateway.Companion.failure(302, null));
        assertEquals(SynobexGateway.Failure.REFUSED, SynobexGateway.Companion.failure(400, null));

        SynobexGateway unavailable = answering(503, "{}", null);
        // discover throws plain IOException here, while the exchange cases below throw
        // RelayLoop.Rejected; getLastFailure records the class in both cases.
        assertThrows(IOException.class, () -> unavailable.discover());
        assertEquals(SynobexGateway.Failure.UNAVAILABLE, unavailable.getLastFailure());
        // A command that also carries a result object is refused as INVALID_RESPONSE.
        SynobexGateway both = answering(200, "{\"status\":\"command\",\"sequence\":1,\"apdu\":\"AKQADAI/AA==\",\"result\":{}}", null);
        assertThrows(RelayLoop.Rejected.class, () -> both.exchange(LEASE, 0, null, null));
        assertEquals(SynobexGateway.Failure.INVALID_RESPONSE, both.getLastFailure());
        // This Base64 text differs from the accepted one below only in the character before the
        // padding, and it is refused.
        SynobexGateway loose = answering(200, "{\"status\":\"command\",\"sequence\":1,\"apdu\":\"AKQADAI/AB==\"}", null);
        assertThrows(RelayLoop.Rejected.class, () -> loose.exchange(LEASE, 0, null, null));
        assertEquals(1, answering(200, "{\"status\":\"command\",\"sequence\":1,\"apdu\":\"AKQADAI/AA==\"}", null)
                .exchange(LEASE, 0, null, null).sequence());
        // A finished result with an empty holder object is refused, even though both of its checks
        // passed.
        SynobexGateway holder = answering(200, "{\"status\":\"finished\",\"result\":{\"identityDecision\":\"review\","
                + "\"personPresence\":\"not_assessed\",\"administrativeValidity\":\"not_assessed\",\"documentBinding\":\"not_assessed\","
                + "\"certificateRevocation\":\"not_checked\",\"holder\":{},\"dataSignature\":{\"status\":\"passed\",\"reason\":\"ok\"},"
                + "\"chipAuthentication\":{\"status\":\"passed\",\"reason\":\"ok\"}}}", null);
        assertThrows(RelayLoop.Rejected.class, () -> holder.exchange(LEASE, 0, null, null));
        // The adapter was built with Access.CAN, so an MRZ key is refused and recorded as REFUSED.
        SynobexGateway mrzOnCan = answering(200, "{}", null);
        assertThrows(RelayLoop.Rejected.class, () -> mrzOnCan.exchange(LEASE, 0,
                NfcProtocol.AccessKey.mrz("AB1".toCharArray(), "900101".toCharArray(), "300101".toCharArray()), null));
        assertEquals(SynobexGateway.Failure.REFUSED, mrzOnCan.getLastFailure());
    }

    @Test
    public void incompleteReadsAreClassifiedByWhatTheCardSaid() throws Exception {
        // Both checks unavailable with READ_INCOMPLETE as the reason mark a read that stopped,
        // which incomplete then classifies from the card's replies.
        NfcProtocol.Summary incomplete = new NfcProtocol.Summary(new NfcProtocol.Check("unavailable", ReadOutcome.READ_INCOMPLETE),
                new NfcProtocol.Check("unavailable", ReadOutcome.READ_INCOMPLETE));
        ObservedCard refusing = new ObservedCard(apdu -> apdu[1] == (byte) 0x86 ? new byte[] {0x63, 0x00} : new byte[] {(byte) 0x90, 0});
        refusing.transceive(new byte[] {0x00, 0x22, (byte) 0xC1, (byte) 0xA4});
        refusing.transceive(new byte[] {0x00, (byte) 0x86, 0, 0});
        assertEquals(ReadOutcome.Incomplete.CAN_REFUSED, ReadOutcome.Companion.incomplete(incomplete, refusing, Access.CAN));
        // The same observed exchanges give CAN_REFUSED or MRZ_REFUSED depending only on the Access
        // passed in.
        assertEquals(ReadOutcome.Incomplete.MRZ_REFUSED, ReadOutcome.Companion.incomplete(incomplete, refusing, Access.MRZ));
        ObservedCard foreign = new ObservedCard(apdu -> new byte[] {0x6A, (byte) 0x82});
        foreign.transceive(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C});
        assertEquals(ReadOutcome.Incomplete.CARD_NOT_COMPATIBLE, ReadOutcome.Companion.incomplete(incomplete, foreign, Access.CAN));
        // When the summary has passed, incomplete returns null whatever the card said.
        assertNull(ReadOutcome.Companion.incomplete(PASSED, foreign, Access.CAN));
        ObservedCard lost = new ObservedCard(apdu -> {
            throw new IOException("gone");
        });
        // A failing transceive rethrows to the caller and also sets contactLost.
        assertThrows(IOException.class, () -> lost.transceive(new byte[] {0x00, (byte) 0xB0, 0, 0}));
        assertTrue(lost.getContactLost());
        assertFalse(ReadOutcome.Failure.REQUEST_CLOSED.getKeepsLink());
        assertEquals(ReadOutcome.Failure.NETWORK, ReadOutcome.Companion.failure(null));
    }

    @Test
    public void accessKeysAwayLimitAndVideoHandoff() {
        // can accepts exactly six digits; five digits, or five and a letter, give null.
        assertArrayEquals("123456".toCharArray(), AccessKeys.INSTANCE.can("123456"));
        assertNull(AccessKeys.INSTANCE.can("12345"));
        assertNull(AccessKeys.INSTANCE.can("12345a"));
        // mrz upper-cases the document number and joins number, birth date and expiry into one
        // array; a month of 13 or a hyphen gives null.
        assertArrayEquals("AB123900101300101".toCharArray(), AccessKeys.INSTANCE.mrz("ab123", "900101", "300101"));
        assertNull(AccessKeys.INSTANCE.mrz("AB123", "901301", "300101"));
        assertNull(AccessKeys.INSTANCE.mrz("AB-123", "900101", "300101"));
        // relay builds a key for the chosen access from typed chars: 12 chars hold no document
        // number and fail for MRZ, and five chars fail for CAN.
        assertTrue(AccessKeys.INSTANCE.relay(Access.MRZ, "AB123900101300101".toCharArray()).isMrz());
        assertNull(AccessKeys.INSTANCE.relay(Access.MRZ, "900101300101".toCharArray()));
        assertNull(AccessKeys.INSTANCE.relay(Access.CAN, "12345".toCharArray()));

        // With a 60,000 ms limit: back with no prior left is false; left at 1,000 and back at
        // 61,000 is exactly 60,000 away and still false; back at 61,001 is one over and true; back
        // at 200,000 with no new left is false again, so each left counts once.
        AwayLimit away = new AwayLimit(60_000);
        assertFalse(away.back(5_000));
        away.left(1_000);
        assertFalse(away.back(61_000));
        away.left(1_000);
        assertTrue(away.back(61_001));
        assertFalse(away.back(200_000));

        VideoHandoff handoff = new VideoHandoff();
        // offer throws on a capability too short to be one, such as this five-character text.
        assertThrows(IllegalArgumentException.class, () -> handoff.offer("short", 10_000));
        handoff.offer(CAPABILITY, 10_000);
        // An offer made with 10,000 is available at 9,999 but not at 10,000, and take hands out
        // the link only once.
        assertTrue(handoff.available(9_999));
        assertEquals("https://veridex.example/verify-identity#" + CAPABILITY, handoff.take(9_999));
        assertNull(handoff.take(9_999));
        handoff.offer(CAPABILITY, 10_000);
        assertFalse(handoff.available(10_000));
    }
}
