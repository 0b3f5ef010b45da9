/*
 * Wraps the three presence endpoints as typed calls. Claim, challenge and evidence each build a
 * body and headers, pass them through send, which appends a fixed path to the base URL and hands
 * the exchange to the injected Transport, then map the status, and sometimes the error envelope
 * code, to a Failure kind. Successful claim and challenge bodies are parsed into value objects,
 * and a JSON parse fault becomes MALFORMED_RESPONSE. The claim's id is the session id that
 * challenge takes, so claim runs before challenge, and evidence uses the challenge's data.
 */
package app.synobex.identity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for the three presence requests: claim, challenge and evidence.
 */
final class PresenceClient {

    /** The production service. */
    static final String PRODUCTION = "https://presence.example";

    /** Transport seam performing the actual HTTP exchange. */
    interface Transport {
        /**
         * Implementations return error statuses as an Answer too; only an I/O fault is thrown, and
         * send maps that to NETWORK.
         */
        Answer send(String method, URL url, Map<String, String> headers, byte[] body)
                throws IOException;
    }

    /** Raw HTTP answer: status and body bytes. */
    static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            // A null body becomes an empty array, so errorCode and the JSON parsing always have
            // bytes to decode; an empty body then fails parsing instead of dereferencing null.
            this.body = body == null ? new byte[0] : body;
        }
    }

    private final String baseUrl;
    private final Transport transport;

    PresenceClient(String baseUrl, Transport transport) {
        this.baseUrl = baseUrl;
        this.transport = transport;
    }

    /** Failure classes mapped to reason codes by the journey. */
    static final class Failure extends Exception {
        /**
         * The journey lowercases these names into its reason codes, so renaming a constant changes
         * the reported reason.
         */
        enum Kind {
            TOKEN_CONSUMED, INVALID_TOKEN, APP_NOT_ALLOWED,
            ATTESTATION_FAILED, ATTESTATION_UNAVAILABLE, UNAVAILABLE,
            INVALID_REQUEST, CONSENT_VERSION_MISMATCH, CHALLENGE_REJECTED,
            CHALLENGE_LIMIT, EVIDENCE_REJECTED, CHIP_UNAVAILABLE,
            MALFORMED_RESPONSE, NETWORK
        }

        final Kind kind;

        Failure(Kind kind) {
            super(kind.name());
            this.kind = kind;
        }
    }

    /** Claim answer: the session id and the returned chip-access hint. */
    static final class Claim {
        final String id;
        /** Chip-access hint returned by the service; null when absent or not a string. */
        final String chipAccess;

        Claim(String id, String chipAccess) {
            this.id = id;
            this.chipAccess = chipAccess;
        }
    }

    /** Challenge answer, with the chip challenge already decoded. */
    static final class Challenge {
        final String challengeId;
        final List<String> steps;
        final String nonce;
        /** 8 bytes, decoded from the 16 hex digits served. */
        final byte[] chipChallenge;

        Challenge(String challengeId, List<String> steps, String nonce, byte[] chipChallenge) {
            this.challengeId = challengeId;
            this.steps = steps;
            this.nonce = nonce;
            this.chipChallenge = chipChallenge;
        }
    }

    /** Mints the session from the token, the key and the integrity token. */
    Claim claim(
            String token,
            String packageName,
            byte[] publicKeyDer,
            String integrityToken
    ) throws Failure {
        // A JSONException while filling the body becomes INVALID_REQUEST before any network call.
        JSONObject body = new JSONObject();
        try {
            body.put("packageName", packageName);
            body.put("publicKey", Bytes.base64Url(publicKeyDer));
            body.put("integrityToken", integrityToken);
        } catch (JSONException ex) {
            throw new Failure(Failure.Kind.INVALID_REQUEST);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Content-Type", "application/json");

        Answer answer = send("POST", "/v1/identity/presence-claim", headers,
                Bytes.utf8(body.toString()));
        // The code is read on every answer but only consulted for 403 and 503.
        String code = errorCode(answer);
        // Both 200 and 201 count as success. A 403 with code identity_attestation_failed gives
        // ATTESTATION_FAILED, and any other 403 gives APP_NOT_ALLOWED, so the code test must come
        // first. A 503 without the attestation code falls to generic and becomes UNAVAILABLE.
        if (answer.status != 200 && answer.status != 201) {
            if (answer.status == 410) throw new Failure(Failure.Kind.TOKEN_CONSUMED);
            if (answer.status == 403 && "identity_attestation_failed".equals(code)) {
                throw new Failure(Failure.Kind.ATTESTATION_FAILED);
            }
            if (answer.status == 403) throw new Failure(Failure.Kind.APP_NOT_ALLOWED);
            if (answer.status == 503 && "identity_attestation_unavailable".equals(code)) {
                throw new Failure(Failure.Kind.ATTESTATION_UNAVAILABLE);
            }
            throw generic(answer);
        }
        try {
            // getString throws JSONException when consentVersion or id is absent, which ends as
            // MALFORMED_RESPONSE.
            JSONObject response = new JSONObject(new String(answer.body, StandardCharsets.UTF_8));
            if (!PresenceConsent.VERSION.equals(response.getString("consentVersion"))) {
                // Only the consent version this client renders is accepted.
                throw new Failure(Failure.Kind.CONSENT_VERSION_MISMATCH);
            }
            // opt yields null for an absent key; a number or other non-string hint also becomes
            // null, which the flow treats as a CAN request.
            Object hint = response.opt("chipAccess");
            return new Claim(response.getString("id"),
                    hint instanceof String ? (String) hint : null);
        } catch (JSONException ex) {
            throw new Failure(Failure.Kind.MALFORMED_RESPONSE);
        }
    }

    /**
     * Obtains the challenge for the session; the key id and the assertion
     * travel in the JSON body.
     */
    Challenge challenge(String sessionId, byte[] keyId, byte[] assertion) throws Failure {
        JSONObject body = new JSONObject();
        try {
            body.put("sessionId", sessionId);
            body.put("keyId", Bytes.base64Url(keyId));
            body.put("assertion", Bytes.base64Url(assertion));
        } catch (JSONException ex) {
            throw new Failure(Failure.Kind.INVALID_REQUEST);
        }
        // No Authorization header is sent here; the session is named by sessionId in the body.
        Answer answer = send("POST", "/v1/identity/presence-challenge",
                Collections.singletonMap("Content-Type", "application/json"),
                Bytes.utf8(body.toString()));
        // 429 gives CHALLENGE_LIMIT, 410 INVALID_TOKEN and any 403 ATTESTATION_FAILED, with no
        // error code consulted; the rest go to generic, so 401 becomes INVALID_TOKEN.
        if (answer.status != 200 && answer.status != 201) {
            if (answer.status == 429) throw new Failure(Failure.Kind.CHALLENGE_LIMIT);
            if (answer.status == 410) throw new Failure(Failure.Kind.INVALID_TOKEN);
            if (answer.status == 403) throw new Failure(Failure.Kind.ATTESTATION_FAILED);
            throw generic(answer);
        }
        try {
            JSONObject response = new JSONObject(new String(answer.body, StandardCharsets.UTF_8));
            if (!"synobex.presence-challenge.v1".equals(response.getString("schema"))) {
                // A representation this client does not know is unusable.
                throw new Failure(Failure.Kind.MALFORMED_RESPONSE);
            }
            JSONArray stepArray = response.getJSONArray("steps");
            List<String> steps = new ArrayList<>();
            // getString throws on a non-string element, so a steps array holding a number is
            // MALFORMED_RESPONSE.
            for (int i = 0; i < stepArray.length(); i++) steps.add(stepArray.getString(i));
            String chipHex = response.getString("chipChallenge");
            // The whole string must be exactly 16 lowercase hex digits, i.e. 8 bytes; "00AB..."
            // fails and is rejected, not normalised.
            if (!chipHex.matches("[0-9a-f]{16}")) {
                throw new Failure(Failure.Kind.MALFORMED_RESPONSE);
            }
            // Steps are returned as a read-only view in served order.
            return new Challenge(
                    response.getString("challengeId"),
                    Collections.unmodifiableList(steps),
                    response.getString("nonce"),
                    Bytes.hex(chipHex)
            );
        } catch (JSONException ex) {
            throw new Failure(Failure.Kind.MALFORMED_RESPONSE);
        }
    }

    /** Posts the framed evidence bundle with its own assertion in headers. */
    void evidence(byte[] keyId, byte[] assertion, byte[] bundle) throws Failure {
        // The body is the binary bundle, so the key id and the assertion travel base64url-encoded
        // in headers.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", PresenceEvidence.CONTENT_TYPE);
        headers.put("X-Synobex-App-Attest-Key-Id", Bytes.base64Url(keyId));
        headers.put("X-Synobex-App-Attest-Assertion", Bytes.base64Url(assertion));
        Answer answer = send("POST", "/v1/identity/presence-evidence", headers, bundle);
        // A success body is ignored.
        if (answer.status == 200 || answer.status == 201) return;

        String code = errorCode(answer);
        // Order matters: any 409, or a 410 whose code starts with identity_challenge, is
        // CHALLENGE_REJECTED; only a remaining 410 means INVALID_TOKEN. Example: 410 with
        // identity_challenge_expired gives CHALLENGE_REJECTED, and 410 with no envelope gives
        // INVALID_TOKEN.
        if (answer.status == 409
                || (answer.status == 410 && code != null && code.startsWith("identity_challenge"))) {
            throw new Failure(Failure.Kind.CHALLENGE_REJECTED);
        }
        if (answer.status == 410) throw new Failure(Failure.Kind.INVALID_TOKEN);
        if (answer.status == 403) throw new Failure(Failure.Kind.ATTESTATION_FAILED);
        if (answer.status == 400 || answer.status == 413
                || answer.status == 415 || answer.status == 422) {
            throw new Failure(Failure.Kind.EVIDENCE_REJECTED);
        }
        // Only a 503 carrying the chip code is CHIP_UNAVAILABLE; any other 503 becomes UNAVAILABLE
        // through generic.
        if (answer.status == 503 && "identity_chip_unavailable".equals(code)) {
            throw new Failure(Failure.Kind.CHIP_UNAVAILABLE);
        }
        throw generic(answer);
    }

    private Answer send(
            String method,
            String path,
            Map<String, String> headers,
            byte[] body
    ) throws Failure {
        URL url;
        try {
            // Plain concatenation: each path starts with a slash, so a trailing slash on baseUrl
            // yields a double slash.
            url = new URL(baseUrl + path);
        } catch (MalformedURLException ex) {
            throw new Failure(Failure.Kind.INVALID_REQUEST);
        }
        try {
            // Only IOException is converted; runtime exceptions from the transport propagate
            // unchanged.
            return transport.send(method, url, headers, body);
        } catch (IOException ex) {
            throw new Failure(Failure.Kind.NETWORK);
        }
    }

    /** Common status mapping for paths without a specific contract. */
    private static Failure generic(Answer answer) {
        if (answer.status == 503) return new Failure(Failure.Kind.UNAVAILABLE);
        if (answer.status == 400) return new Failure(Failure.Kind.INVALID_REQUEST);
        if (answer.status == 401 || answer.status == 404) {
            return new Failure(Failure.Kind.INVALID_TOKEN);
        }
        // Any unlisted status, such as 500, 502 or a 429 on claim, ends here as
        // MALFORMED_RESPONSE.
        return new Failure(Failure.Kind.MALFORMED_RESPONSE);
    }

    /** The error code of an error envelope, when one is present. */
    private static String errorCode(Answer answer) {
        try {
            // Expects a body shaped {"error":{"code":...}}; non-JSON, a missing error object or a
            // missing code all yield null, so callers put the constant first in equals.
            JSONObject body = new JSONObject(new String(answer.body, StandardCharsets.UTF_8));
            JSONObject error = body.optJSONObject("error");
            return error == null ? null : error.optString("code", null);
        } catch (JSONException ex) {
            return null;
        }
    }
}
