package app.synobex.identity;

import java.util.Arrays;

/**
 * PACE with ECDH generic mapping and AES session keys
 * ({@code id-PACE-ECDH-GM-AES-CBC-CMAC-*}), as declared in the chip's card
 * access data. The PACE APDUs themselves are sent plain; the returned
 * {@link SecureMessaging} protects everything after them.
 */
final class Pace {

    /** OID prefix 0.4.0.127.0.7.2.2.4.2 (id-PACE-ECDH-GM); the last arc selects the AES key size. */
    private static final byte[] ECDH_GENERIC_MAPPING =
            {0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02};

    private Pace() {}

    /**
     * Private keys for the mapping and key-agreement steps. A null key is
     * drawn at random; {@link #RANDOM} draws both.
     */
    static final class Keys {
        /**
         * Both keys are null, so every run with this shared instance draws fresh random keys.
         */
        static final Keys RANDOM = new Keys(null, null);

        /**
         * These arrays stay the caller's. establish works on a clone of each, because it wipes its
         * own copies in finally.
         */
        final byte[] mapping;
        final byte[] ephemeral;

        /**
         * @param mapping mapping private key, or null for random
         * @param ephemeral key-agreement private key, or null for random
         */
        Keys(byte[] mapping, byte[] ephemeral) {
            this.mapping = mapping;
            this.ephemeral = ephemeral;
        }
    }

    /** What {@link #select} reads off the chip's card access. */
    static final class Profile {
        final byte[] protocolIdentifier;
        final ChipCrypto.SessionCipher cipher;
        final int parameterId;

        Profile(byte[] protocolIdentifier, ChipCrypto.SessionCipher cipher, int parameterId) {
            this.protocolIdentifier = protocolIdentifier;
            this.cipher = cipher;
            this.parameterId = parameterId;
        }

        /**
         * Picks the PACE entry to run from the card access data: ECDH generic
         * mapping with AES, version 2, a standardized parameter id from 12 to
         * 18. Among several, the largest key size wins, then the lowest
         * parameter id. Returns null if no entry fits.
         */
        static Profile select(byte[] cardAccess) throws ChipException {
            // Card access is a SET (31) of SEQUENCE (30) entries. Each entry starts with its
            // protocol OID, then a version INTEGER and optionally a parameter-id INTEGER.
            var outer = new Tlv.Reader(cardAccess);
            var infos = outer.reader(outer.expect(0x31));
            Profile best = null;
            while (!infos.isAtEnd()) {
                var info = infos.reader(infos.expect(0x30));
                byte[] oid = info.expectValue(0x06);
                // Only an OID of exactly the prefix plus one arc qualifies. On continue the rest
                // of that entry is left unread, because info reads just this one entry.
                if (oid.length != ECDH_GENERIC_MAPPING.length + 1 || !Arrays.equals(
                        Arrays.copyOf(oid, ECDH_GENERIC_MAPPING.length), ECDH_GENERIC_MAPPING)) {
                    continue;
                }
                // A last arc of 2, 3 or 4 gives AES-128, -192 or -256. Any other value skips the
                // entry.
                int keyBits = oid[oid.length - 1] == 2 ? 128
                        : oid[oid.length - 1] == 3 ? 192
                        : oid[oid.length - 1] == 4 ? 256 : 0;
                if (keyBits == 0) {
                    continue; // not an AES variant
                }
                int version = integer(info.expectValue(0x02));
                var parameterId = info.optional(0x02);
                if (version != 2 || parameterId == null) {
                    continue; // only version 2 entries with a parameter id
                }
                int id = integer(info.value(parameterId));
                // This keeps every selected id within one byte, which the cast in MSE:Set AT
                // relies on.
                if (id < 12 || id > 18) {
                    continue;
                }
                Profile profile = new Profile(oid, ChipCrypto.SessionCipher.aes(keyBits), id);
                // Example: entries (128 bits, id 13) and (256 bits, id 18) pick the 256-bit one.
                // Two 256-bit entries with ids 18 and 12 pick 12.
                if (best == null || keyBits > best.cipher.keyBits
                        || keyBits == best.cipher.keyBits && profile.parameterId < best.parameterId) {
                    best = profile;
                }
            }
            // Null when nothing passes every check, including an empty set.
            return best;
        }

        String dottedIdentifier() {
            return dotted(protocolIdentifier);
        }

        /** A one- or two-byte non-negative DER INTEGER. */
        private static int integer(byte[] content) throws ChipException {
            // Rejects empty content, more than two bytes, or a set top bit (a negative DER value),
            // so results lie in 0..32767. Example: 01 0C gives 268.
            if (content.length < 1 || content.length > 2 || (content[0] & 0x80) != 0) {
                throw new ChipException(ChipException.Kind.MALFORMED);
            }
            int value = 0;
            for (byte b : content) {
                value = value << 8 | b & 0xFF;
            }
            return value;
        }
    }

    /**
     * Runs PACE and returns the secure messaging channel. Every intermediate
     * secret is wiped in {@code finally}, on success and on failure alike.
     */
    static SecureMessaging establish(Profile profile, ChipAccess access,
                                     Apdu.Transport transport, Keys keys) throws ChipException {
        EcCurve curve = EcCurve.forParameterId(profile.parameterId);
        byte[] password = access.pacePassword();
        // Key derivation counters: 1 = encryption, 2 = MAC, 3 = password.
        byte[] passwordKey = ChipCrypto.derive(password, ChipCrypto.PACE, profile.cipher);
        // Only the derived key is used from here on, so the raw password is wiped at once.
        Bytes.wipe(password);
        // Declared outside try so finally can reach them. Any not yet assigned are still null when
        // wiped.
        byte[] nonce = null, mappingPrivate = null, mapped = null, ephemeral = null,
                sharedPoint = null, ose = null, encryptionKey = null, macKey = null;
        try {
            // MSE:Set AT with the protocol, the password reference and the parameter id.
            var referencing = transport.transmit(Apdu.Command.of(0x22, 0xC1, 0xA4,
                    Bytes.concat(Tlv.encode(0x80, profile.protocolIdentifier),
                            Tlv.encode(0x83, new byte[]{(byte) access.paceReference()}),
                            Tlv.encode(0x84, new byte[]{(byte) profile.parameterId}))));
            // A non-success status aborts before the nonce step; refusal classifies it.
            if (!referencing.succeeded()) {
                throw refusal(referencing);
            }

            // Step 1 — the encrypted nonce, decrypted with the password key.
            byte[] encryptedNonce = authenticate(new byte[0], 0x80, true, transport);
            // AES works on 16-byte blocks. An empty or partial-block value is treated as
            // malformed, not as a refusal.
            if (encryptedNonce.length == 0 || encryptedNonce.length % 16 != 0) {
                throw new ChipException(ChipException.Kind.MALFORMED);
            }
            nonce = ChipCrypto.decrypt(ChipCrypto.BlockCipher.AES, passwordKey,
                    new byte[16], encryptedNonce);

            // Step 2 — generic mapping: exchange mapping keys, derive the mapped generator.
            mappingPrivate = keys.mapping != null
                    ? keys.mapping.clone() : curve.randomPrivateKey();
            byte[] mappingOwn = curve.multiply(mappingPrivate, null);
            byte[] mappingOther = authenticate(
                    Tlv.encode(0x81, mappingOwn), 0x82, true, transport);
            // The chip's point is checked before it is multiplied with our private key.
            curve.validate(mappingOther);
            mapped = curve.multiply(mappingPrivate, mappingOther);
            byte[] generator = curve.mappedGenerator(nonce, mapped);

            // Step 3 — key agreement over the mapped generator.
            ephemeral = keys.ephemeral != null
                    ? keys.ephemeral.clone() : curve.randomPrivateKey();
            byte[] ephemeralOwn = curve.multiply(ephemeral, generator);
            byte[] ephemeralOther = authenticate(
                    Tlv.encode(0x83, ephemeralOwn), 0x84, true, transport);
            curve.validate(ephemeralOther);
            // A chip key equal to our own is refused before anything is derived from it.
            if (Bytes.constantTimeEqual(ephemeralOther, ephemeralOwn)) {
                throw new ChipException(ChipException.Kind.ACCESS_DENIED); // degenerate agreement
            }
            sharedPoint = curve.multiply(ephemeral, ephemeralOther);

            // Step 4 — session keys from the shared x coordinate, then mutual tokens.
            ose = Bytes.slice(sharedPoint, 1, curve.coordinateSize + 1);
            encryptionKey = ChipCrypto.derive(ose, ChipCrypto.ENCRYPTION, profile.cipher);
            macKey = ChipCrypto.derive(ose, ChipCrypto.MAC, profile.cipher);
            // We send the MAC over the chip's key and expect the chip's token over ours. This last
            // step is unchained, which ends the GENERAL AUTHENTICATE chain.
            byte[] cardToken = authenticate(Tlv.encode(
                    0x85, token(ephemeralOther, profile, macKey)), 0x86, false, transport);
            // A mismatch means the two sides derived different keys, e.g. from a wrong password.
            if (!Bytes.constantTimeEqual(cardToken,
                    token(ephemeralOwn, profile, macKey))) {
                throw new ChipException(ChipException.Kind.ACCESS_DENIED); // token mismatch
            }

            return new SecureMessaging(profile.cipher, encryptionKey, macKey, new byte[16]);
        } finally {
            Bytes.wipe(passwordKey);
            Bytes.wipe(nonce);
            Bytes.wipe(mappingPrivate);
            Bytes.wipe(mapped);
            Bytes.wipe(ephemeral);
            Bytes.wipe(sharedPoint);
            Bytes.wipe(ose);
            Bytes.wipe(encryptionKey);
            Bytes.wipe(macKey);
        }
    }

    /** Authentication token: MAC over 7F49 { 06 protocol OID, 86 public point }. */
    static byte[] token(byte[] publicKey, Profile profile, byte[] macKey)
            throws ChipException {
        // Both tokens use this same template; only the public point differs.
        byte[] tableData = Tlv.encode(0x7F49, Bytes.concat(
                Tlv.encode(0x06, profile.protocolIdentifier),
                Tlv.encode(0x86, publicKey)));
        return ChipCrypto.mac(profile.cipher.block, macKey, tableData);
    }

    /**
     * One GENERAL AUTHENTICATE step: command {@code 7C <input>}, returning the
     * value of the expected field inside the response's {@code 7C}. A chained
     * step sets the command-chaining class byte.
     */
    private static byte[] authenticate(byte[] input, int field, boolean chained,
                                       Apdu.Transport transport) throws ChipException {
        // CLA 10 marks a chained command. Le 256 asks for up to 256 response bytes.
        var response = transport.transmit(new Apdu.Command(
                chained ? 0x10 : 0x00, 0x86, 0, 0, Tlv.encode(0x7C, input), 256));
        if (!response.succeeded()) {
            throw refusal(response);
        }
        var outer = new Tlv.Reader(response.data);
        var wrapper = outer.expect(0x7C);
        // The 7C object must be the whole response; nothing may follow it.
        outer.finish();
        return outer.reader(wrapper).expectValue(field);
    }

    /**
     * Maps a refusal: 63xx or 6982 means access was denied, anything else
     * that the chip does not support this run.
     */
    private static ChipException refusal(Apdu.Response response) {
        // 63xx is an ISO 7816 warning whose low nibble usually carries a retry count. 6982 means
        // security status not satisfied.
        boolean denied = response.sw1 == 0x63 || response.status() == 0x6982;
        return new ChipException(denied ? ChipException.Kind.ACCESS_DENIED
                : ChipException.Kind.UNSUPPORTED_CHIP);
    }

    /** Renders the DER content of an OID in dotted form. */
    static String dotted(byte[] oid) {
        if (oid.length == 0) {
            return "";
        }
        // The first byte packs the first two arcs as 40*X+Y; from 80 up, X is 2. Example: 04 gives
        // "0.4".
        int first = oid[0] & 0xFF;
        var sb = new StringBuilder()
                .append(first < 80 ? first / 40 : 2).append('.')
                .append(first < 80 ? first % 40 : first - 80);
        // Later arcs are base-128, with the high bit set on every byte but an arc's last. Example:
        // 7F gives 127, and 81 00 gives 128.
        long value = 0;
        for (int i = 1; i < oid.length; i++) {
            int b = oid[i] & 0xFF;
            value = value << 7 | b & 0x7F;
            if ((b & 0x80) == 0) {
                sb.append('.').append(value);
                value = 0;
            }
        }
        return sb.toString();
    }
}
