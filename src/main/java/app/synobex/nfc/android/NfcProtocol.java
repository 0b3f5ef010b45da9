/*
 * Defines the checked vocabulary of an NFC identity read that is steered by a server. It pulls the
 * 43-character token from a verification link, limits which card commands may be forwarded, and
 * validates the session, lease, access key and result types exchanged with the server. All records
 * but Exchange reject bad values in their compact constructor, while Exchange checks in its
 * factory methods. AccessKey keeps secrets in char arrays that are zeroed once used or rejected.
 */
package app.synobex.nfc.android;

import java.net.URI;
import java.nio.CharBuffer;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public final class NfcProtocol {
    public static final String ENDPOINT = "https://veridex.example/v1/identity/nfc";
    public static final String MOBILE_ENDPOINT = "https://veridex.example/v1/identity/mobile";
    public static final String CONSENT_VERSION = "identity-nfc-read-v2";
    public static final String CHIP_FINISHED = "Lecture terminée, revenez sur Idora.";
    public static final String CHIP_CERTIFICATION = "chip_certification";
    /**
     * Upper bound in bytes for a forwarded command in checkApdu and for a card response in
     * RelayLoop.
     */
    public static final int MAX_APDU = 4096;
    /**
     * Highest sequence number a command may carry; sequence 0 is used by the opening request and
     * by the finishing message.
     */
    public static final int MAX_COMMANDS = 2048;
    public static final long MAX_DURATION_MS = 120000;

    public static String capability(String value) {
        try {
            // Length is checked before trimming, so surrounding whitespace counts toward the 2048
            // limit.
            if (value == null || value.length() > 2048) throw new IllegalArgumentException();
            URI uri = new URI(value.trim());
            String fragment = uri.getRawFragment();
            // Requiring the raw authority to equal the bare host rejects links that carry user
            // info or a port, and any query string makes the link invalid.
            if (!"https".equals(uri.getScheme()) || !"veridex.example".equals(uri.getHost()) || !"veridex.example".equals(uri.getRawAuthority()) || uri.getRawQuery() != null || !Arrays.asList("/nfc-capture", "/verify-identity").contains(uri.getRawPath()) || fragment == null || !fragment.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException();
            return fragment;
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Lien de vérification Veridex invalide.");
        }
    }

    /**
     * Builds the /verify-identity form of the link, which capability accepts and turns back into
     * the same token.
     */
    public static String videoLink(String token) {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException("Lien de vérification Veridex invalide.");
        return "https://veridex.example/verify-identity#" + token;
    }

    /**
     * Throws unless the command is on the allow-list; a null array is rejected.
     */
    public static void checkApdu(byte[] apdu) {
        // Commands whose second byte is 0x82 take their own path. The first, third and fourth
        // bytes must be zero and the fifth must be 40, so the array is 4 header bytes, the length
        // byte and 40 data bytes (45), plus at most one trailing byte (46).
        if (apdu != null && apdu.length >= 4 && (apdu[1] & 0xff) == 0x82) {
            if (apdu[0] != 0 || apdu[2] != 0 || apdu[3] != 0 || (apdu.length != 45 && apdu.length != 46) || (apdu[4] & 0xff) != 40) {
                throw new IllegalArgumentException("Commande NFC interdite.");
            }
            return;
        }
        // Every other command needs 4 to MAX_APDU bytes and a first and second byte from the fixed
        // sets. Masking with 0xff compares them as unsigned 0..255, since Java bytes above 0x7F
        // are negative.
        if (apdu == null || apdu.length < 4 || apdu.length > MAX_APDU || !Arrays.asList(0, 0x0C, 0x10, 0x1C).contains(apdu[0] & 0xff) || !Arrays.asList(0xA4, 0xB0, 0xB1, 0x84, 0x22, 0x86, 0x88).contains(apdu[1] & 0xff)) {
            throw new IllegalArgumentException("Commande NFC interdite.");
        }
        // For 0x22, only the third/fourth byte pairs C1/A4, 41/A4 and 41/A6 pass; the other
        // allowed second bytes get no check on their later bytes.
        if ((apdu[1] & 0xff) == 0x22) {
            boolean certificate = ((apdu[2] & 0xff) == 0xC1 && (apdu[3] & 0xff) == 0xA4) || ((apdu[2] & 0xff) == 0x41 && Arrays.asList(0xA4, 0xA6).contains(apdu[3] & 0xff));
            if (!certificate) throw new IllegalArgumentException("Opération de sécurité NFC interdite.");
        }
    }

    private NfcProtocol() {}

    /**
     * A null purpose defaults to identity_verification. documentKind is forbidden for that purpose
     * and required for chip_certification, where it must be one of three kinds. So (null, null)
     * and (chip_certification, passport) pass, while (identity_verification, passport) and
     * (chip_certification, null) throw.
     */
    public record SessionInfo(String purpose, String documentKind) {
        public SessionInfo {
            purpose = purpose == null ? "identity_verification" : purpose;
            if (!Arrays.asList("identity_verification", CHIP_CERTIFICATION).contains(purpose) ||
                    (documentKind != null && (!CHIP_CERTIFICATION.equals(purpose) ||
                            !Arrays.asList("identity_card", "passport", "residence_permit").contains(documentKind))) ||
                    (CHIP_CERTIFICATION.equals(purpose) && documentKind == null)) {
                throw new IllegalArgumentException("Session invalide.");
            }
        }

        public boolean chipOnly() {
            return CHIP_CERTIFICATION.equals(purpose);
        }

        /**
         * True only for passport and residence_permit; identity_card and a null kind give false.
         */
        public boolean prefersMrz() {
            return "passport".equals(documentKind) || "residence_permit".equals(documentKind);
        }
    }

    /**
     * Holds either a six-digit CAN or the three MRZ fields, never both, as char arrays so that
     * wipe can zero them.
     */
    public static final class AccessKey {
        /**
         * Six digits read as year, month 00-12 and day 00-31.
         */
        private static final String DATE = "[0-9]{2}(0[0-9]|1[0-2])(0[0-9]|[12][0-9]|3[01])";
        private final char[] can;
        private final char[] documentNumber;
        private final char[] birthDate;
        private final char[] expiryDate;

        private AccessKey(char[] can, char[] documentNumber, char[] birthDate, char[] expiryDate) {
            this.can = can;
            this.documentNumber = documentNumber;
            this.birthDate = birthDate;
            this.expiryDate = expiryDate;
        }

        /**
         * Stores the caller's array itself, not a copy, so a later wipe also zeroes the caller's
         * array; a rejected array is zeroed before throwing.
         */
        public static AccessKey can(char[] digits) {
            if (digits == null || digits.length != 6 || !matches(digits, "[0-9]{6}")) {
                if (digits != null) Arrays.fill(digits, '\0');
                throw new IllegalArgumentException("CAN invalide.");
            }
            return new AccessKey(digits, null, null, null);
        }

        /**
         * Normalizes the document number by dropping spaces and '<' and upper-casing a-z, so "ab
         * 12<3" becomes "AB123". It then requires 1-20 letters or digits and YYMMDD dates. The key
         * keeps copies, and all three inputs are zeroed on every outcome.
         */
        public static AccessKey mrz(char[] documentNumber, char[] birthDate, char[] expiryDate) {
            char[] raw = null;
            char[] normalizedDocument = null;
            try {
                // The 64-character cap bounds the scratch array before padding is stripped.
                if (documentNumber == null || birthDate == null || expiryDate == null || documentNumber.length > 64) {
                    throw new IllegalArgumentException();
                }
                raw = new char[documentNumber.length];
                int length = 0;
                for (char character : documentNumber) {
                    if (character == ' ' || character == '<') continue;
                    // Subtracting 32 maps ASCII a-z onto A-Z; other characters pass unchanged and
                    // are then judged by the pattern.
                    raw[length++] = character >= 'a' && character <= 'z' ? (char) (character - 32) : character;
                }
                normalizedDocument = Arrays.copyOf(raw, length);
                if (!matches(normalizedDocument, "[A-Z0-9]{1,20}") ||
                        !matches(birthDate, DATE) || !matches(expiryDate, DATE)) {
                    Arrays.fill(normalizedDocument, '\0');
                    throw new IllegalArgumentException();
                }
                return new AccessKey(null, normalizedDocument, birthDate.clone(), expiryDate.clone());
            } catch (IllegalArgumentException e) {
                if (normalizedDocument != null) Arrays.fill(normalizedDocument, '\0');
                throw new IllegalArgumentException("Éléments MRZ invalides.");
            } finally {
                if (raw != null) Arrays.fill(raw, '\0');
                if (documentNumber != null) Arrays.fill(documentNumber, '\0');
                if (birthDate != null) Arrays.fill(birthDate, '\0');
                if (expiryDate != null) Arrays.fill(expiryDate, '\0');
            }
        }

        /**
         * CharBuffer.wrap lets the regex read the array without building a String of the secret;
         * Pattern.matches needs the whole input to match.
         */
        private static boolean matches(char[] value, String pattern) {
            return Pattern.matches(pattern, CharBuffer.wrap(value));
        }

        /**
         * Only the mrz factory leaves can null, so this tells the two kinds apart, even after
         * wipe.
         */
        public boolean isMrz() {
            return can == null;
        }

        /**
         * These package-level accessors hand out the internal arrays themselves, which show only
         * zeros once wipe has run.
         */
        char[] canDigits() {
            return can;
        }

        char[] documentNumber() {
            return documentNumber;
        }

        char[] birthDate() {
            return birthDate;
        }

        char[] expiryDate() {
            return expiryDate;
        }

        /**
         * Can be called repeatedly; the arrays stay in place but hold only NUL characters.
         */
        public void wipe() {
            for (char[] value : new char[][] {can, documentNumber, birthDate, expiryDate}) {
                if (value != null) Arrays.fill(value, '\0');
            }
        }

        @Override
        public String toString() {
            return "AccessKey[redacted]";
        }
    }

    /**
     * sessionId must be a UUID in canonical lowercase form, since the round trip through
     * UUID.toString must reproduce it exactly. A string that UUID.fromString cannot parse throws
     * from there with its own message.
     */
    public record Lease(String sessionId, String token, Instant expiresAt) {
        public Lease {
            if (sessionId == null || !UUID.fromString(sessionId).toString().equals(sessionId) ||
                    token == null || !token.matches("[A-Za-z0-9_-]{43}") || expiresAt == null) {
                throw new IllegalArgumentException("Session NFC invalide.");
            }
        }

        @Override
        public String toString() {
            return "NfcLease[redacted]";
        }
    }

    /**
     * Unlike SessionInfo, documentKind here may also be other, and null is allowed.
     */
    public record Summary(Check dataSignature, Check chipAuthentication, String documentKind) {
        public Summary {
            if (dataSignature == null || chipAuthentication == null || (documentKind != null &&
                    !Arrays.asList("identity_card", "passport", "residence_permit", "other").contains(documentKind))) {
                throw new IllegalArgumentException("Résultat NFC invalide.");
            }
        }

        public Summary(Check dataSignature, Check chipAuthentication) {
            this(dataSignature, chipAuthentication, null);
        }
    }
    /**
     * status must be passed, failed or unavailable, and reason must be 1 to 100 lowercase letters,
     * digits or underscores.
     */
    public record Check(String status, String reason) { public Check {
        if (!Arrays.asList("passed", "failed", "unavailable").contains(status) ||
                reason == null || !reason.matches("[a-z0-9_]{1,100}")) {
            throw new IllegalArgumentException("Résultat NFC invalide.");
        }
    } }

    /**
     * Either a command with sequence 1..MAX_COMMANDS and a checked APDU, or a finishing message
     * with sequence 0 and a Summary; the APDU array is kept without copying.
     */
    public record Exchange(int sequence, byte[] apdu, Summary result) {
        public static Exchange command(int sequence, byte[] apdu) {
            if (sequence < 1 || sequence > MAX_COMMANDS) throw new IllegalArgumentException("Séquence NFC invalide.");
            checkApdu(apdu);
            return new Exchange(sequence, apdu, null);
        }

        public static Exchange finished(Summary result) {
            if (result == null) throw new IllegalArgumentException("Résultat NFC invalide.");
            return new Exchange(0, null, result);
        }
    }
}
