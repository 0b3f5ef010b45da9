/*
 * Talks to a remote identity gateway through JSON POST requests and turns its replies into leases,
 * relay exchanges and reader descriptions, rejecting any reply that does not have the exact
 * expected shape. Every outbound call except cancelRemotely goes through post, which attaches the
 * bearer capability, records the in-flight Call so abort can cancel it from another thread, and
 * zeroes the request bytes afterwards; read then checks status, content type and size before
 * parsing. begin yields the Lease that exchange and cancelRemotely need. Failures are thrown as
 * Rejected or IOException, and the reason is left in lastFailure for the caller to inspect.
 */
package com.elrania.mobile.identitynfc

import app.synobex.nfc.android.NfcProtocol.AccessKey
import app.synobex.nfc.android.NfcProtocol.Check
import app.synobex.nfc.android.NfcProtocol.Exchange
import app.synobex.nfc.android.NfcProtocol.Lease
import app.synobex.nfc.android.NfcProtocol.MAX_DURATION_MS
import app.synobex.nfc.android.NfcProtocol.SessionInfo
import app.synobex.nfc.android.NfcProtocol.Summary
import app.synobex.nfc.android.NumidSequenceZero
import app.synobex.nfc.android.RelayLoop.Gateway
import app.synobex.nfc.android.RelayLoop.Rejected

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.time.Instant
import java.util.Arrays
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Minimal gateway adapter. It owns only transport and JSON translation rules. */
class SynobexGateway(
    capability: String,
    private val endpoint: HttpUrl,
    private val client: OkHttpClient,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val consent: Consent = Consent.V1,
    val access: Access = Access.CAN,
) : Gateway {
    // Uses ENDPOINT, which reads the system property on each access, the lazily built shared
    // client and the default wall clock.
    constructor(
        capability: String,
        consent: Consent = Consent.V1,
        access: Access = Access.CAN
    ) : this(capability, ENDPOINT, sharedClient, consent = consent, access = access)

    // serverTime is the epoch-millisecond value of the response Date header, or null when that
    // header is missing or unparseable.
    private class Answer(val json: JSONObject, val serverTime: Long?)

    // Result of discover: keys come from the reader's accessKeys list, and consent is V1 when that
    // list is absent and V2 otherwise.
    data class Reader(
        val keys: Set<Access>,
        val consent: Consent,
        val session: SessionInfo = SessionInfo(null, null),
    )

    // Each value is stored in lastFailure just before a Rejected or IOException is thrown;
    // failure() derives most values from the HTTP status and error code.
    enum class Failure {
        NETWORK,
        UNAVAILABLE,
        NOT_CONFIGURED,
        ATTEMPT_EXPIRED,
        REQUEST_CLOSED,
        LINK_REFUSED,
        ATTEMPT_REPLACED,
        RATE_LIMITED,
        REFUSED,
        INVALID_RESPONSE,
        ABORTED,
    }

    // remainingMs is always greater than zero and never above MAX_DURATION_MS.
    class Opened(
        val lease: Lease,
        val remainingMs: Long,
    )

    // Set to null by forget. post and cancelRemotely copy it into a local first, so a request
    // already built keeps its secret.
    @Volatile
    private var capability: String? = capability

    // Set by abort and never reset, so every later post on this instance fails as ABORTED.
    @Volatile
    private var aborted = false

    // The call post is currently executing, kept so abort can cancel it from another thread.
    @Volatile
    private var active: Call? = null

    // Reset to null at the start of each post, so a successful call leaves it null.
    @Volatile
    var lastFailure: Failure? = null
        private set

    // The remaining time is the announced expiry minus the server time minus one second. Example:
    // expiresAt 12:00:30 with a Date header of 12:00:00 gives 30000 - 0 - 1000 = 29000 ms, which
    // is then capped at MAX_DURATION_MS.
    fun begin(attemptId: String): Opened {
        val body =
                JSONObject()
                        .put("operation", "begin")
                        .put("attemptId", attemptId)
                        .put("consent", true)
                        .put("consentVersion", consent.version)
        val answer = post(body)
        return try {
            val lease =
                    Lease(
                            answer.json.text("sessionId"),
                            answer.json.text("token"),
                            Instant.parse(answer.json.text("expiresAt"))
                    )
            // Without a Date header the local clock stands in for the server time.
            val serverTime = answer.serverTime ?: now()
            // Keeps one second of margin before the announced expiry.
            val millis = lease.expiresAt().toEpochMilli() - serverTime - 1_000L
            // The 125 000 ms upper bound applies only when the time came from the Date header;
            // with the local-clock fallback, large values pass through to the cap.
            if (answer.serverTime != null && millis > 125_000L) {
                throw rejected(Failure.INVALID_RESPONSE)
            }
            if (millis <= 0) {
                throw rejected(Failure.ATTEMPT_EXPIRED)
            }
            Opened(lease, minOf(millis, MAX_DURATION_MS))
        } catch (_: JSONException) {
            throw rejected(Failure.INVALID_RESPONSE)
        } catch (_: RuntimeException) {
            throw rejected(Failure.INVALID_RESPONSE)
        }
    }

    // Sends the lease credentials and the sequence, plus an optional key and an optional card
    // response encoded in Base64. A finished reply must carry a result and no sequence or apdu; a
    // command reply must carry a sequence and an apdu and no result.
    override fun exchange(lease: Lease, sequence: Int, key: AccessKey?, response: ByteArray?): Exchange {
        val body = session("exchange", lease).put("sequence", sequence)
        key?.let {
            // The key kind must agree with the configured access; a mismatch is refused before any
            // network call.
            if (it.isMrz != (access == Access.MRZ)) throw rejected(Failure.REFUSED)
            NumidSequenceZero.put(body, it)
        }
        response?.let {
            body.put("response", Base64.getEncoder().encodeToString(it))
        }
        val answer = post(body)
        return try {
            when (answer.json.text("status")) {
                "finished" -> {
                    if (answer.json.has("sequence") || answer.json.has("apdu")) {
                        throw rejected(Failure.INVALID_RESPONSE)
                    }
                    Exchange.finished(summary(answer.json.getJSONObject("result")))
                }
                "command" -> {
                    if (answer.json.has("result")) {
                        throw rejected(Failure.INVALID_RESPONSE)
                    }
                    // Only a value that org.json holds as an Int passes, so a quoted or fractional
                    // sequence is rejected.
                    val number = answer.json.get("sequence") as? Int
                            ?: throw rejected(Failure.INVALID_RESPONSE)
                    command(number, answer.json.text("apdu"))
                }
                else -> throw rejected(Failure.INVALID_RESPONSE)
            }
        } catch (_: JSONException) {
            throw rejected(Failure.INVALID_RESPONSE)
        } catch (_: IllegalArgumentException) {
            throw rejected(Failure.INVALID_RESPONSE)
        }
    }

    fun discover(): Reader {
        // Relative resolution replaces the last path segment, so a base ending in /a/nfc targets
        // /a/mobile.
        val answer = post(JSONObject().put("operation", "info"), endpoint.resolve("mobile") ?: endpoint)
        return try {
            val endpointReader = answer.json.opt("nfcReader")
            // A missing or JSON-null reader means NOT_CONFIGURED, which is kept apart from a
            // reader object that is malformed.
            if (endpointReader == null || endpointReader == JSONObject.NULL) {
                throw rejected(Failure.NOT_CONFIGURED)
            }
            val endpointReaderObject = endpointReader as? JSONObject
                    ?: throw rejected(Failure.INVALID_RESPONSE)
            if (endpointReaderObject.opt("available") != true ||
                            endpointReaderObject.opt("mode") != "pilot_can" ||
                            endpointReaderObject.opt("requiresNativeApp") != true
            ) {
                throw rejected(Failure.INVALID_RESPONSE)
            }

            val session =
                    try {
                        SessionInfo(
                                optionalText(answer.json, "purpose"),
                                optionalText(answer.json, "documentKind")
                        )
                    } catch (_: IllegalArgumentException) {
                        throw rejected(Failure.INVALID_RESPONSE)
                    }

            // A reader with no accessKeys list is treated as allowing CAN only, with consent V1.
            if (!endpointReaderObject.has("accessKeys")) {
                return Reader(setOf(Access.CAN), Consent.V1, session)
            }

            val accessKeys =
                    endpointReaderObject.get("accessKeys") as? JSONArray
                            ?: throw rejected(Failure.INVALID_RESPONSE)
            // The list must hold between 1 and 8 entries.
            if (accessKeys.length() !in 1..8) {
                throw rejected(Failure.INVALID_RESPONSE)
            }
            val rawKeys =
                    (0 until accessKeys.length()).map {
                        accessKeys.get(it) as? String
                                ?: throw rejected(Failure.INVALID_RESPONSE)
                    }
            // Duplicates and names outside KEY are rejected outright. Well-formed names that
            // Access.of does not know are dropped below, and NOT_CONFIGURED follows only when none
            // remain.
            if (rawKeys.toSet().size != rawKeys.size ||
                            rawKeys.any { !KEY.matches(it) }
            ) {
                throw rejected(Failure.INVALID_RESPONSE)
            }
            val keys = rawKeys.mapNotNull { Access.of(it) }.toSet()
            if (keys.isEmpty()) throw rejected(Failure.NOT_CONFIGURED)
            Reader(keys, Consent.V2, session)
        } catch (_: JSONException) {
            throw rejected(Failure.INVALID_RESPONSE)
        }
    }

    // post checks the flag both before and after registering its call, so an abort that comes
    // between those checks is still seen.
    fun abort() {
        aborted = true
        active?.cancel()
    }

    // Posts a cancel on a derived client with a 3-second call timeout and ignores the outcome. It
    // does not check aborted, so it still runs after abort, but returns at once after forget.
    fun cancelRemotely(lease: Lease) {
        val secret = capability ?: return
        val body = session("cancel", lease).toString().toByteArray()
        try {
            client
                    .newBuilder()
                    .callTimeout(3, TimeUnit.SECONDS)
                    .build()
                    .newCall(request(secret, body))
                    .execute()
                    .close()
        } catch (_: Exception) {
            // Best effort; failures are ignored.
        } finally {
            Arrays.fill(body, 0)
        }
    }

    // Cancels any in-flight call and drops the secret, so later posts fail as ABORTED and
    // cancelRemotely does nothing.
    fun forget() {
        abort()
        capability = null
    }

    // Checks the apdu's length and alphabet, then decodes it and requires that re-encoding gives
    // back the same text. It returns a command exchange holding the decoded bytes.
    private fun command(sequence: Int, apdu: String): Exchange {
        if (apdu.length > 5464 || !BASE64.matches(apdu)) {
            throw rejected(Failure.INVALID_RESPONSE)
        }
        val bytes =
                try {
                    Base64.getDecoder().decode(apdu)
                } catch (_: IllegalArgumentException) {
                    throw rejected(Failure.INVALID_RESPONSE)
                }
        return try {
            // Any text whose re-encoding differs from the input is rejected, for example one with
            // nonzero unused bits in its last character.
            if (Base64.getEncoder().encodeToString(bytes) != apdu) {
                throw rejected(Failure.INVALID_RESPONSE)
            }
            Exchange.command(sequence, bytes)
        } catch (error: Exception) {
            Arrays.fill(bytes, 0)
            // A Rejected passes through with its failure already recorded; any other exception
            // becomes INVALID_RESPONSE. The decoded bytes are zeroed first in both cases.
            throw error as? Rejected ?: rejected(Failure.INVALID_RESPONSE)
        }
    }

    // Accepts a result only if five fields hold fixed values, any dg1 or dg2 hash is 64 lowercase
    // hex digits, holder is absent and any access field names a known Access. Both dataSignature
    // and chipAuthentication must be present, while document.kind is optional.
    private fun summary(result: JSONObject): Summary {
        if (result.text("identityDecision") != "review" ||
                        result.text("personPresence") !=
                                "not_assessed" ||
                        result.text("administrativeValidity") != "not_assessed" ||
                        result.text("documentBinding") != "not_assessed" ||
                        result.text("certificateRevocation") != "not_checked"
        ) {
            throw rejected(Failure.INVALID_RESPONSE)
        }
        listOf("dg1Sha256", "dg2Sha256").forEach {
            if (result.has(it) && !HASH.matches(result.text(it))) {
                throw rejected(Failure.INVALID_RESPONSE)
            }
        }
        if (result.has("holder")) {
            throw rejected(Failure.INVALID_RESPONSE)
        }
        if (result.has("access") && Access.of(result.text("access")) == null) {
            throw rejected(Failure.INVALID_RESPONSE)
        }
        val documentKind =
                if (result.has("document")) {
                    result.getJSONObject("document").text("kind")
                } else {
                    null
                }
        return Summary(
                result.getJSONObject("dataSignature").check(),
                result.getJSONObject("chipAuthentication").check(),
                documentKind,
        )
    }

    private fun JSONObject.check(): Check = Check(text("status"), text("reason"))

    private fun session(operation: String, lease: Lease): JSONObject =
            JSONObject()
                    .put("operation", operation)
                    .put("sessionId", lease.sessionId())
                    .put("token", lease.token())

    // A missing value or one that is not a string, such as a number, is rejected; no value is
    // converted to text.
    private fun JSONObject.text(key: String): String =
            opt(key) as? String ?: throw rejected(Failure.INVALID_RESPONSE)

    private fun optionalText(json: JSONObject, key: String): String? =
            if (json.has(key)) json.text(key) else null

    // Records the failure and returns the exception; the caller must throw it.
    private fun rejected(failure: Failure): Rejected {
        lastFailure = failure
        return Rejected()
    }

    private fun request(secret: String, body: ByteArray, url: HttpUrl = endpoint): Request =
            Request.Builder()
                    .url(url)
                    .post(body.toRequestBody(JSON))
                    .header("Authorization", "Bearer $secret")
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-store")
                    .build()

    // The steps run in this order: clear lastFailure, read the capability, check aborted, build
    // the request, register the call, check aborted again, then execute. The finally block zeroes
    // the body and unregisters the call on every path.
    private fun post(body: JSONObject, url: HttpUrl = endpoint): Answer {
        lastFailure = null
        val currentCapability = capability ?: throw rejected(Failure.ABORTED)
        if (aborted) throw rejected(Failure.ABORTED)
        val bytes = body.toString().toByteArray()
        val call = client.newCall(request(currentCapability, bytes, url))
        return try {
            active = call
            if (aborted) throw rejected(Failure.ABORTED)
            call.execute().use { response -> read(response) }
        } catch (error: Rejected) {
            throw error
        } catch (_: IOException) {
            // An IOException after abort is reported as ABORTED. Otherwise NETWORK is used, unless
            // read already stored UNAVAILABLE before throwing its own IOException.
            if (aborted) throw rejected(Failure.ABORTED)
            if (lastFailure == null) lastFailure = Failure.NETWORK
            throw IOException("Lecture NFC temporairement indisponible.")
        } catch (_: JSONException) {
            throw rejected(Failure.INVALID_RESPONSE)
        } finally {
            Arrays.fill(bytes, 0)
            // The identity check makes sure only this call's own registration is cleared.
            if (active === call) active = null
        }
    }

    private fun read(response: Response): Answer {
        // 502, 503 and 504 turn into an IOException so callers handle them like network trouble;
        // every other non-200 status throws Rejected with lastFailure already set.
        if (response.code != HttpURLConnection.HTTP_OK) {
            val failure = failure(response.code, response.errorCode())
            lastFailure = failure
            if (failure == Failure.UNAVAILABLE) {
                throw IOException("Lecture NFC temporairement indisponible.")
            }
            throw Rejected()
        }
        // Parameters are dropped and case is ignored, so "Application/JSON; charset=utf-8" passes,
        // while a missing header fails.
        if (response.header("Content-Type")
                        ?.substringBefore(';')
                        ?.trim()
                        ?.lowercase(Locale.ROOT) != "application/json"
        ) {
            throw rejected(Failure.INVALID_RESPONSE)
        }
        val bytes = response.bounded(MAX_RESPONSE)
                ?: throw rejected(Failure.INVALID_RESPONSE)
        return try {
            val time =
                    response.headers.getDate("Date")
                            ?.time
            Answer(JSONObject(bytes.toString(Charsets.UTF_8)), time)
        } finally {
            Arrays.fill(bytes, 0)
        }
    }

    // Reads at most 4096 bytes of the error body and returns error.code only if it matches CODE. A
    // read failure, an oversized body or invalid JSON all give null, and failure() then relies on
    // the status alone.
    private fun Response.errorCode(): String? {
        val bytes = try {
            bounded(4096)
        } catch (_: IOException) {
            null
        } ?: return null
        return try {
            (JSONObject(bytes.toString(Charsets.UTF_8))
                    .optJSONObject("error")
                    ?.opt("code")
                    as? String)
                    ?.takeIf { CODE.matches(it) }
        } catch (_: JSONException) {
            null
        } finally {
            Arrays.fill(bytes, 0)
        }
    }

    companion object {
        /**
         * Largest success body that read accepts, in bytes.
         */
        private const val MAX_RESPONSE = 32768
        /** The production gateway; the system property synobex.gateway.endpoint points it elsewhere. */
        val ENDPOINT: HttpUrl
            get() = (System.getProperty("synobex.gateway.endpoint") ?: "https://gateway.example/v1/identity/nfc").toHttpUrl()

        private val JSON = "application/json".toMediaType()
        /**
         * Allows only the standard alphabet with at most two trailing '=', and requires at least
         * one character.
         */
        private val BASE64 = Regex("[A-Za-z0-9+/]+={0,2}")
        private val HASH = Regex("[a-f0-9]{64}")
        private val CODE = Regex("[a-z0-9_]{1,96}")
        private val KEY = Regex("[a-z0-9_]{1,32}")

        private val sharedClient: OkHttpClient by lazy { httpClient() }

        /**
         * Redirects and retries are off, so a 3xx response reaches failure() and becomes
         * INVALID_RESPONSE.
         */
        fun httpClient(): OkHttpClient =
                OkHttpClient.Builder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(false)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .callTimeout(25, TimeUnit.SECONDS)
                        .build()

        /**
         * The order of the branches matters. Example: 503 with nfc_not_configured gives
         * NOT_CONFIGURED, 410 with nfc_session_expired gives ATTEMPT_EXPIRED rather than
         * REQUEST_CLOSED, and a plain 500 falls through to REFUSED.
         */
        fun failure(status: Int, code: String?): Failure =
                when {
                    code == "nfc_not_configured" ||
                            code == "identity_sessions_not_configured" ->
                            Failure.NOT_CONFIGURED
                    status == 502 || status == 503 || status == 504 -> Failure.UNAVAILABLE
                    code == "nfc_session_expired" -> Failure.ATTEMPT_EXPIRED
                    status == HttpURLConnection.HTTP_GONE -> Failure.REQUEST_CLOSED
                    status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            status == HttpURLConnection.HTTP_FORBIDDEN ||
                            status == HttpURLConnection.HTTP_NOT_FOUND -> Failure.LINK_REFUSED
                    status == HttpURLConnection.HTTP_CONFLICT -> Failure.ATTEMPT_REPLACED
                    status == 429 -> Failure.RATE_LIMITED
                    status in 300..399 -> Failure.INVALID_RESPONSE
                    else -> Failure.REFUSED
                }

        /**
         * Returns null if the body is missing, if its declared length is over the limit (an
         * unknown length of -1 passes), or if the bytes actually read would go over it. Example:
         * with limit 32768, 32760 bytes already written and a read of 4096, the result is null.
         */
        private fun Response.bounded(limit: Int): ByteArray? {
            val body = body ?: return null
            if (body.contentLength() > limit) return null
            return body.byteStream().use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(4096)
                    try {
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            if (output.size() + read > limit) return null
                            output.write(buffer, 0, read)
                        }
                    } finally {
                        Arrays.fill(buffer, 0)
                    }
                    output.toByteArray()
                }
            }
        }
    }
}
