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

    static byte[] claimRequestHash(String packageName, byte[] ecdhX963PublicKey) {
        // Layout: prefix, package name, then "android-key:" with the key in base64url, each on its
        // own line.
        String material = CLAIM_PREFIX + packageName + "\nandroid-key:"
                + Bytes.base64Url(ecdhX963PublicKey);
        return Bytes.sha256(Bytes.utf8(material));
    }

    static byte[] challenge(String antiReplay) {
        return Bytes.sha256(Bytes.utf8(CHALLENGE_PREFIX + antiReplay));
    }

    static byte[] evidence(String packageName, String signerDigest,
                           String antiReplay, String claimId) {
        // Fields are joined by newlines in this fixed order; the other side must build the
        // identical string to get the same hash.
        String material = EVIDENCE_PREFIX + packageName + "\n" + signerDigest
                + "\n" + antiReplay + "\n" + claimId;
        return Bytes.sha256(Bytes.utf8(material));
    }
}
