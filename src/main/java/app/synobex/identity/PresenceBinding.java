package app.synobex.identity;

/** Domain-separated SHA-256 hashes used in the presence claim flow. */
final class PresenceBinding {

    /**
     * Each prefix names purpose and version and ends in a newline, so the three hash inputs always
     * differ from the first line on.
     */
    static final String CLAIM_PREFIX = "examplecorp-presence-claim-v1\n";
    static final String CHALLENGE_PREFIX = "examplecorp-presence-challenge-v1\n";
    static final String EVIDENCE_PREFIX = "examplecorp-presence-evidence-v1\n";

    private PresenceBinding() {}

    static byte[] claimRequestHash(String sessionToken, byte[] keyId) {
        // Layout: prefix, session token, then "android-key:" with the key id in base64url, each on
        // its own line.
        String material = CLAIM_PREFIX + sessionToken + "\nandroid-key:"
                + Bytes.base64Url(keyId);
        return Bytes.sha256(Bytes.utf8(material));
    }

    static byte[] challenge(String claimId) {
        return Bytes.sha256(Bytes.utf8(CHALLENGE_PREFIX + claimId));
    }

    static byte[] evidence(String claimId, String challengeId,
                           String nonce, String manifestDigest) {
        // Fields are joined by newlines in this fixed order; the other side must build the
        // identical string to get the same hash.
        String material = EVIDENCE_PREFIX + claimId + "\n" + challengeId
                + "\n" + nonce + "\n" + manifestDigest;
        return Bytes.sha256(Bytes.utf8(material));
    }
}
