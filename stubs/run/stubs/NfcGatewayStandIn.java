// Stand-in for the Synobex NFC gateway that SynobexGateway talks to: info at .../mobile (the
// reader's mode, access keys and session purpose), then begin (a lease), exchange (a short fixed
// series of eMRTD commands relayed to the card, then a summary computed from the card's answers)
// and cancel at .../nfc, with the status codes and error envelope SynobexGateway maps. Point the
// app at it with the system property synobex.gateway.endpoint = endpoint(). Listed in README.md.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NfcGatewayStandIn implements AutoCloseable {
    private static final byte[] APPLICATION = {(byte) 0xa0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private final HttpServer http;
    /** The access keys the reader offers; just "can" is the V1 reader, with no list. */
    private final List<String> keys;
    private final Set<String> capabilities = ConcurrentHashMap.newKeySet();
    private final Set<String> closed = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Session {
        final String capability;
        final String token;
        final Instant expiresAt;
        String access;
        String key;
        int sent;
        final List<byte[]> answers = new ArrayList<>();

        Session(String capability, String token, Instant expiresAt) {
            this.capability = capability;
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }

    private NfcGatewayStandIn(int port, List<String> keys) throws IOException {
        this.keys = keys;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1/identity/mobile", exchange -> handle(exchange, true));
        http.createContext("/v1/identity/nfc", exchange -> handle(exchange, false));
        http.start();
    }

    /** A gateway whose reader offers {@code keys} ("can", "mrz"). */
    public static NfcGatewayStandIn start(int port, String... keys) throws IOException {
        return new NfcGatewayStandIn(port, List.of(keys));
    }

    /** The endpoint the app's setting points at. */
    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/identity/nfc";
    }

    /** Issues a capability, the fragment of a capture link. */
    public String issue() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String capability = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        capabilities.add(capability);
        return capability;
    }

    /** The request behind the capability no longer accepts reads. */
    public void close(String capability) {
        closed.add(capability);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange, boolean mobile) throws IOException {
        try (exchange) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String capability = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readAllBytes();
            }
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    DriveServer.answer(exchange, 405, DriveServer.error("method_not_allowed"));
                } else if (!capabilities.contains(capability)) {
                    DriveServer.answer(exchange, 401, DriveServer.error("nfc_link_refused"));
                } else if (closed.contains(capability)) {
                    DriveServer.answer(exchange, 410, DriveServer.error("nfc_request_closed"));
                } else {
                    JSONObject request = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                    answer(exchange, mobile ? info(request) : nfc(capability, request));
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                DriveServer.answer(exchange, 400, DriveServer.error("invalid_request"));
            }
        }
    }

    private JSONObject info(JSONObject request) throws Exception {
        if (!"info".equals(request.optString("operation"))) throw new IllegalArgumentException();
        JSONObject reader = new JSONObject().put("available", true).put("mode", "pilot_can").put("requiresNativeApp", true);
        if (!keys.equals(List.of("can"))) reader.put("accessKeys", new JSONArray(keys));
        return new JSONObject().put("nfcReader", reader).put("purpose", "identity_verification");
    }

    private Object nfc(String capability, JSONObject request) throws Exception {
        String operation = request.optString("operation");
        if (operation.equals("begin")) {
            String version = keys.equals(List.of("can")) ? "identity-nfc-read-v1" : "identity-nfc-read-v2";
            if (!request.optBoolean("consent") || !version.equals(request.optString("consentVersion"))) {
                return status(400, "nfc_consent_required");
            }
            Session session = new Session(capability, issue(), Instant.now().plusSeconds(90));
            String id = UUID.randomUUID().toString();
            sessions.put(id, session);
            return new JSONObject().put("sessionId", id).put("token", session.token)
                    .put("expiresAt", session.expiresAt.toString());
        }
        Session session = sessions.get(request.optString("sessionId"));
        if (session == null || !session.capability.equals(capability) || !session.token.equals(request.optString("token"))) {
            return status(404, "nfc_session_unknown");
        }
        if (Instant.now().isAfter(session.expiresAt)) return status(410, "nfc_session_expired");
        if (operation.equals("cancel")) {
            sessions.remove(request.optString("sessionId"));
            return new JSONObject().put("status", "cancelled");
        }
        if (!operation.equals("exchange")) return status(400, "invalid_request");
        int sequence = request.getInt("sequence");
        if (sequence != session.sent) return status(409, "nfc_sequence_mismatch");
        if (sequence == 0) {
            if (request.has("can")) {
                session.access = "can";
                session.key = request.getString("can");
            } else if ("mrz".equals(request.optString("access"))) {
                JSONObject mrz = request.getJSONObject("mrz");
                session.access = "mrz";
                session.key = mrz.getString("documentNumber") + mrz.getString("birthDate") + mrz.getString("expiryDate");
            }
            if (session.access == null || !keys.contains(session.access)) return status(400, "nfc_access_refused");
        } else {
            byte[] answer = Base64.getDecoder().decode(request.getString("response"));
            session.answers.add(answer);
            if (!succeeded(answer)) return finished(session, false);
        }
        byte[] next = command(session, sequence + 1);
        if (next == null) return finished(session, true);
        session.sent = sequence + 1;
        return new JSONObject().put("status", "command").put("sequence", session.sent)
                .put("apdu", Base64.getEncoder().encodeToString(next));
    }

    /** The fixed series for the session's key; null once it is over. */
    private static byte[] command(Session session, int step) {
        boolean can = session.access.equals("can");
        byte[][] series = can
                ? new byte[][] {
                    apdu(0x00, 0xa4, 0x00, 0x0c, new byte[] {0x3f, 0x00}, -1),
                    apdu(0x00, 0x22, 0xc1, 0xa4, HexFormat.of().parseHex("800a04007f00070202040202830102"), -1),
                    null,
                    apdu(0x00, 0xa4, 0x04, 0x0c, APPLICATION, -1),
                    apdu(0x00, 0xa4, 0x02, 0x0c, new byte[] {0x01, 0x01}, -1),
                    apdu(0x00, 0xb0, 0x00, 0x00, null, 0)}
                : new byte[][] {
                    apdu(0x00, 0xa4, 0x04, 0x0c, APPLICATION, -1),
                    apdu(0x00, 0x84, 0x00, 0x00, null, 8),
                    null,
                    apdu(0x00, 0xa4, 0x02, 0x0c, new byte[] {0x01, 0x01}, -1),
                    apdu(0x00, 0xb0, 0x00, 0x00, null, 0)};
        if (step > series.length) return null;
        if (series[step - 1] != null) return series[step - 1];
        // Real PACE takes four GENERAL AUTHENTICATE exchanges (nonce, mapping, key agreement, then
        // the authentication tokens), and the first three are chained with class byte 0x10. This
        // series has a single unchained step and no key agreement.
        if (can) {
            // GENERAL AUTHENTICATE with the proof of the CAN.
            byte[] data = new byte[12];
            data[0] = 0x7c;
            data[1] = 0x0a;
            data[2] = (byte) 0x85;
            data[3] = 0x08;
            System.arraycopy(CardStandIn.proof(session.key, new byte[0], 8), 0, data, 4, 8);
            return apdu(0x00, 0x86, 0x00, 0x00, data, 0);
        }
        // EXTERNAL AUTHENTICATE with the proof of the MRZ elements over the card's challenge.
        byte[] challenge = Arrays.copyOf(session.answers.get(1), 8);
        byte[] data = Arrays.copyOf(CardStandIn.proof(session.key, challenge, 32), 40);
        System.arraycopy(challenge, 0, data, 32, 8);
        return apdu(0x00, 0x82, 0x00, 0x00, data, 0x28);
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data, int le) {
        byte[] header = {(byte) cla, (byte) ins, (byte) p1, (byte) p2};
        byte[] body = data == null ? new byte[0] : data;
        byte[] out = Arrays.copyOf(header, 4 + (body.length > 0 ? 1 + body.length : 0) + (le >= 0 ? 1 : 0));
        if (body.length > 0) {
            out[4] = (byte) body.length;
            System.arraycopy(body, 0, out, 5, body.length);
        }
        if (le >= 0) out[out.length - 1] = (byte) le;
        return out;
    }

    private static boolean succeeded(byte[] answer) {
        return answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    private JSONObject finished(Session session, boolean complete) throws Exception {
        JSONObject result = new JSONObject()
                .put("identityDecision", "review")
                .put("personPresence", "not_assessed")
                .put("administrativeValidity", "not_assessed")
                .put("documentBinding", "not_assessed")
                .put("certificateRevocation", "not_checked")
                .put("access", session.access);
        if (complete) {
            byte[] dg1 = session.answers.get(session.answers.size() - 1);
            result.put("dataSignature", check("passed", "signature_verified"))
                    .put("chipAuthentication", check("unavailable", "not_supported_by_reader"))
                    .put("dg1Sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(Arrays.copyOf(dg1, dg1.length - 2))))
                    .put("document", new JSONObject().put("kind", session.access.equals("can") ? "identity_card" : "passport"));
        } else {
            result.put("dataSignature", check("unavailable", "nfc_read_incomplete"))
                    .put("chipAuthentication", check("unavailable", "nfc_read_incomplete"));
        }
        session.sent = -1;
        return new JSONObject().put("status", "finished").put("result", result);
    }

    private static JSONObject check(String status, String reason) throws Exception {
        return new JSONObject().put("status", status).put("reason", reason);
    }

    private record Status(int code, JSONObject body) {}

    private static Status status(int code, String error) {
        return new Status(code, DriveServer.error(error));
    }

    private static void answer(HttpExchange exchange, Object answer) throws IOException {
        if (answer instanceof Status status) DriveServer.answer(exchange, status.code(), status.body());
        else DriveServer.answer(exchange, 200, (JSONObject) answer);
    }
}
