/*
 * Plays the card side of an eMRTD exchange for tests. transmit sends each command to the plain
 * handlers until a PACE or BAC run installs session keys and a counter. After that it unwraps
 * every command under secure messaging, answers it and wraps the answer again. The handlers share
 * mutable state, so commands must come in protocol order: MSE before the four GENERAL AUTHENTICATE
 * steps, GET CHALLENGE before EXTERNAL AUTHENTICATE, and SELECT before READ BINARY. Handlers
 * signal refusal by returning null or NOT_FOUND, and transmit and secured turn these into status
 * words.
 */
package app.synobex.identity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in eMRTD chip for tests, on the card's side of the protocol: PACE with the CAN (ECDH
 * generic mapping, AES-128, P-256) when it has a CAN, else BAC with the MRZ; then secure
 * messaging over its files (SOD, DG1 holding the MRZ, DG2).
 */
final class ChipStandIn implements Apdu.Transport {
    /**
     * The CardAccess entry and the PACE profile use this same OID, so what the chip advertises
     * matches what it runs.
     */
    private static final byte[] OID = {0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02};
    /**
     * Means success with no data; it is told apart from NOT_FOUND, which is also empty, only by
     * identity.
     */
    private static final byte[] OK = {};

    private final String can;
    private final ChipAccess mrz;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final EcCurve curve;
    private final Pace.Profile profile;
    /**
     * File id set by the last successful SELECT of an existing file; READ BINARY reads from it.
     */
    private int selected;
    /**
     * Index of the next PACE step: MSE resets it to 0 and each GENERAL AUTHENTICATE advances it by
     * one.
     */
    private int step;
    /**
     * Values carried between PACE steps: the nonce from step 0 feeds the generator mapping in step
     * 1, and both ephemeral public keys feed the tokens in the last step.
     */
    private byte[] nonce;
    private byte[] mapped;
    private byte[] generator;
    private byte[] ephemeralOwn;
    private byte[] terminalEphemeral;
    /**
     * Set by GET CHALLENGE; bac rejects EXTERNAL AUTHENTICATE while it is still null.
     */
    private byte[] challenge;
    /** Secure messaging once open: cipher, keys and the send sequence counter. */
    private ChipCrypto.SessionCipher cipher;
    private byte[] encryptionKey;
    private byte[] macKey;
    private byte[] counter;
    /**
     * Counts every transmit call, plain or protected.
     */
    int commands;

    /** A chip opened by PACE with {@code can}, or by BAC only when can is null. */
    ChipStandIn(String can, String documentNumber, String birth, String expiry, String mrzText) throws ChipException {
        this.can = can;
        this.mrz = ChipAccess.mrz(documentNumber, birth, expiry);
        // The curve and the profile both use parameter id 12, the same value written into the
        // CardAccess entry below.
        this.curve = EcCurve.forParameterId(12);
        this.profile = new Pace.Profile(OID, ChipCrypto.SessionCipher.aes(128), 12);
        // Only a chip with a CAN gets a CardAccess file; with can null, MSE and master-file select
        // are refused as well, so only BAC can open the chip.
        if (can != null) {
            files.put(ChipReader.CARD_ACCESS, Tlv.encode(0x31, Tlv.encode(0x30, Bytes.concat(
                    Tlv.encode(0x06, OID), Tlv.encode(0x02, new byte[] {2}), Tlv.encode(0x02, new byte[] {12})))));
        }
        // SOD and DG2 are zero-filled bodies inside their outer tags. Only DG1 has content:
        // mrzText under tag 0x5F1F, taken as given and not rebuilt from the key fields.
        files.put(ChipReader.SOD, Tlv.encode(0x77, new byte[300]));
        files.put(ChipReader.DG1, Tlv.encode(0x61, Tlv.encode(0x5F1F, mrzText.getBytes(StandardCharsets.US_ASCII))));
        files.put(ChipReader.DG2, Tlv.encode(0x75, new byte[500]));
    }

    @Override
    public Apdu.Response transmit(Apdu.Command command) throws ChipException {
        commands++;
        // A null counter means no session yet. PACE's last step and BAC set the counter during a
        // plain exchange, so that exchange's answer still goes out unprotected; only the next
        // command is treated as protected.
        if (counter == null) {
            byte[] data = plain(command);
            // null becomes 63 00 and NOT_FOUND becomes 6A 82; anything else, OK included, becomes
            // 90 00 with the returned bytes.
            return data == null ? new Apdu.Response(new byte[0], 0x63, 0x00)
                    : data == NOT_FOUND ? new Apdu.Response(new byte[0], 0x6A, 0x82) : new Apdu.Response(data, 0x90, 0x00);
        }
        return secured(command);
    }

    /**
     * Compared by ==, so handlers must return this exact instance to mean not found. Any other
     * empty array, such as a read past the end of a file, counts as success.
     */
    private static final byte[] NOT_FOUND = new byte[0];

    /** A command before secure messaging; null refuses it. */
    private byte[] plain(Apdu.Command c) throws ChipException {
        switch (c.ins) {
            case 0xA4:
                return select(c);
            case 0xB0:
                return read(c);
            // MSE restarts PACE at step 0; a chip without a CAN refuses it with NOT_FOUND.
            case 0x22:
                step = 0;
                return can != null ? OK : NOT_FOUND;
            case 0x86:
                // The terminal's data arrives wrapped in tag 0x7C, and pace receives only its
                // value.
                return pace(new Tlv.Reader(c.data).expectValue(0x7C));
            case 0x84:
                challenge = ChipCrypto.random(8);
                return challenge.clone();
            case 0x82:
                return bac(c.data);
            default:
                return NOT_FOUND;
        }
    }

    private byte[] select(Apdu.Command c) {
        // A select with P1 4 succeeds at once and leaves the selected file unchanged.
        if (c.p1 == 0x04) return OK;
        // A two-byte body is read as a big-endian file id, e.g. {0x01, 0x1E} gives 0x011E; any
        // other length gives -1, which matches no file.
        int id = c.data.length == 2 ? (c.data[0] & 0xFF) << 8 | c.data[1] & 0xFF : -1;
        if (id == 0x3F00) return can != null ? OK : NOT_FOUND;
        if (!files.containsKey(id)) return NOT_FOUND;
        selected = id;
        return OK;
    }

    private byte[] read(Apdu.Command c) {
        byte[] file = files.get(selected);
        // P1 and P2 form the offset, e.g. P1 1 and P2 0x20 give 288. Both ends are clamped to the
        // file length, so a read past the end returns an empty array, which transmit treats as
        // success.
        int offset = c.p1 << 8 | c.p2;
        // An Ne of zero or less asks for up to 256 bytes.
        int length = c.ne <= 0 ? 256 : c.ne;
        return Arrays.copyOfRange(file, Math.min(offset, file.length), Math.min(offset + length, file.length));
    }

    /** The four GENERAL AUTHENTICATE steps of PACE, card side; null when the terminal's token is wrong. */
    private byte[] pace(byte[] input) throws ChipException {
        Tlv.Reader in = new Tlv.Reader(input);
        switch (step++) {
            case 0: {
                // Step 0 sends the nonce AES-encrypted under a key derived from the CAN, with a
                // zero IV. A terminal with another CAN decrypts a different nonce, and its final
                // token will not match.
                nonce = ChipCrypto.random(16);
                byte[] key = ChipCrypto.derive(can.getBytes(StandardCharsets.US_ASCII), ChipCrypto.PACE, profile.cipher);
                return Tlv.encode(0x7C, Tlv.encode(0x80,
                        ChipCrypto.encrypt(ChipCrypto.BlockCipher.AES, key, new byte[16], nonce)));
            }
            case 1: {
                // Step 1 multiplies a fresh private key by the terminal's mapping point (tag
                // 0x81). The result, together with the nonce, builds the mapped generator, and the
                // chip's own mapping key goes back under tag 0x82.
                byte[] own = curve.randomPrivateKey();
                mapped = curve.multiply(own, in.expectValue(0x81));
                generator = curve.mappedGenerator(nonce, mapped);
                return Tlv.encode(0x7C, Tlv.encode(0x82, curve.multiply(own, null)));
            }
            case 2: {
                // Step 2 uses a second fresh key twice: on the mapped generator it gives the
                // chip's ephemeral key, and on the terminal's ephemeral point (0x83) it gives the
                // shared secret.
                byte[] own = curve.randomPrivateKey();
                terminalEphemeral = in.expectValue(0x83);
                ephemeralOwn = curve.multiply(own, generator);
                byte[] shared = curve.multiply(own, terminalEphemeral);
                // Skips the first byte of the encoded point and keeps the next coordinateSize
                // bytes, the x coordinate, which seeds both session keys.
                byte[] x = Bytes.slice(shared, 1, curve.coordinateSize + 1);
                encryptionKey = ChipCrypto.derive(x, ChipCrypto.ENCRYPTION, profile.cipher);
                macKey = ChipCrypto.derive(x, ChipCrypto.MAC, profile.cipher);
                return Tlv.encode(0x7C, Tlv.encode(0x84, ephemeralOwn));
            }
            default: {
                // Step 3 and later: the terminal's token must be computed over the chip's
                // ephemeral key, else null is returned and no session opens.
                if (!Arrays.equals(in.expectValue(0x85), Pace.token(ephemeralOwn, profile, macKey))) return null;
                cipher = profile.cipher;
                // The session starts from a zeroed 16-byte counter; the answer carries the chip's
                // token over the terminal's ephemeral key.
                counter = new byte[16];
                return Tlv.encode(0x7C, Tlv.encode(0x86, Pace.token(terminalEphemeral, profile, macKey)));
            }
        }
    }

    /** EXTERNAL AUTHENTICATE of BAC, card side; null when the terminal does not know the MRZ. */
    private byte[] bac(byte[] data) throws ChipException {
        // The static BAC keys come from the MRZ seed. The terminal sends 32 bytes of ciphertext
        // followed by an 8-byte retail MAC over the padded ciphertext.
        byte[] seed = mrz.seed();
        byte[] kEnc = ChipCrypto.derive(seed, ChipCrypto.ENCRYPTION, ChipCrypto.SessionCipher.TDES);
        byte[] kMac = ChipCrypto.derive(seed, ChipCrypto.MAC, ChipCrypto.SessionCipher.TDES);
        byte[] encrypted = Bytes.slice(data, 0, 32);
        if (challenge == null || !Arrays.equals(Bytes.slice(data, 32, 40), ChipCrypto.retailMac(kMac, ChipCrypto.pad(encrypted, 8)))) {
            return null;
        }
        byte[] plain = ChipCrypto.decrypt(ChipCrypto.BlockCipher.TDES, kEnc, new byte[8], encrypted);
        // Decrypted layout: bytes 0 to 8 are the terminal's random, bytes 8 to 16 must echo this
        // chip's challenge, and bytes 16 to 32 are the terminal's key part.
        if (!Arrays.equals(Bytes.slice(plain, 8, 16), challenge)) return null;
        byte[] rndIfd = Bytes.slice(plain, 0, 8);
        byte[] kIcc = ChipCrypto.random(16);
        byte[] answer = ChipCrypto.encrypt(ChipCrypto.BlockCipher.TDES, kEnc, new byte[8], Bytes.concat(challenge, rndIfd, kIcc));
        byte[] keySeed = new byte[16];
        // The session key seed is the terminal's key part XOR the chip's kIcc, byte by byte.
        for (int i = 0; i < 16; i++) keySeed[i] = (byte) (plain[16 + i] ^ kIcc[i]);
        cipher = ChipCrypto.SessionCipher.TDES;
        encryptionKey = ChipCrypto.derive(keySeed, ChipCrypto.ENCRYPTION, cipher);
        macKey = ChipCrypto.derive(keySeed, ChipCrypto.MAC, cipher);
        // Starting counter: the last four bytes of the chip's challenge followed by the last four
        // of the terminal's random, eight bytes for TDES.
        counter = Bytes.concat(Bytes.slice(challenge, 4, 8), Bytes.slice(rndIfd, 4, 8));
        // The reply mirrors the request: 32 bytes encrypting challenge, terminal random and kIcc,
        // plus their MAC, 40 bytes in all.
        return Bytes.concat(answer, ChipCrypto.retailMac(kMac, ChipCrypto.pad(answer, 8)));
    }

    /** A protected command: its MAC checked, its data deciphered, its answer protected. */
    private Apdu.Response secured(Apdu.Command c) throws ChipException {
        // The counter is stepped once for the command and again before the answer, so each
        // exchange advances it by two.
        increment();
        int block = cipher.block.blockSize;
        Tlv.Reader in = new Tlv.Reader(c.data);
        ByteArrayOutputStream covered = new ByteArrayOutputStream();
        byte[] encrypted = null;
        byte[] mac = null;
        int le = -1;
        while (!in.isAtEnd()) {
            Tlv tlv = in.read();
            // Every object except the MAC (0x8E) goes into the MAC input in arrival order. 0x87
            // loses its first byte, the padding indicator, before decryption; 0x85 is taken whole;
            // 0x97 gives Le.
            if (tlv.tag == 0x8E) {
                mac = in.value(tlv);
            } else {
                covered.writeBytes(in.encoded(tlv));
                if (tlv.tag == 0x87) encrypted = Bytes.slice(in.value(tlv), 1, tlv.valueLength());
                if (tlv.tag == 0x85) encrypted = in.value(tlv);
                if (tlv.tag == 0x97) {
                    byte[] v = in.value(tlv);
                    // One byte: 0 means 256, otherwise its value, e.g. 0x20 gives 32. Two bytes
                    // are big-endian, e.g. {0x01, 0x00} gives 256.
                    le = v.length == 1 ? (v[0] == 0 ? 256 : v[0] & 0xFF) : ((v[0] & 0xFF) << 8 | v[1] & 0xFF);
                }
            }
        }
        // The MAC input is the counter, then the four header bytes padded to one block, then the
        // covered objects, with the whole padded again to the block size.
        byte[] header = ChipCrypto.pad(new byte[] {(byte) c.cla, (byte) c.ins, (byte) c.p1, (byte) c.p2}, block);
        byte[] expected = ChipCrypto.mac(cipher.block, macKey, ChipCrypto.pad(Bytes.concat(counter, header, covered.toByteArray()), block));
        // A missing or wrong MAC gets a bare 69 88 without protection, and the command is not run.
        if (mac == null || !Arrays.equals(mac, expected)) return new Apdu.Response(new byte[0], 0x69, 0x88);
        byte[] data = encrypted == null ? new byte[0]
                : ChipCrypto.unpad(ChipCrypto.decrypt(cipher.block, encryptionKey, iv(), encrypted));
        // Clearing the 0x0C bits of CLA makes the unwrapped command a plain one for the same plain
        // dispatcher.
        byte[] answer = plain(new Apdu.Command(c.cla & ~0x0C, c.ins, c.p1, c.p2, data, le));
        // The inner result is mapped to a status the same way transmit does it, then carried in
        // tag 0x99.
        int sw1 = answer == null ? 0x63 : answer == NOT_FOUND ? 0x6A : 0x90;
        int sw2 = answer == null ? 0x00 : answer == NOT_FOUND ? 0x82 : 0x00;
        increment();
        byte[] body = new byte[0];
        // Only a non-empty answer gets an encrypted 0x87 object with a leading indicator byte of
        // 1; OK, NOT_FOUND and null send the status alone.
        if (answer != null && answer.length > 0) {
            body = Tlv.encode(0x87, Bytes.concat(new byte[] {1},
                    ChipCrypto.encrypt(cipher.block, encryptionKey, iv(), ChipCrypto.pad(answer, block))));
        }
        body = Bytes.concat(body, Tlv.encode(0x99, new byte[] {(byte) sw1, (byte) sw2}));
        // The answer MAC covers the counter plus the body. The outer status is always 90 00
        // because the real status travels in 0x99.
        byte[] answerMac = ChipCrypto.mac(cipher.block, macKey, ChipCrypto.pad(Bytes.concat(counter, body), block));
        return new Apdu.Response(Bytes.concat(body, Tlv.encode(0x8E, answerMac)), 0x90, 0x00);
    }

    private byte[] iv() throws ChipException {
        // TDES uses a zero IV, while AES uses the counter encrypted under the session key, so the
        // AES IV changes with every counter step.
        return cipher.block == ChipCrypto.BlockCipher.TDES ? new byte[8]
                : ChipCrypto.encrypt(ChipCrypto.BlockCipher.AES, encryptionKey, new byte[16], counter);
    }

    private void increment() {
        // Adds one to the counter as a big-endian number, e.g. …0x00 0xFF becomes …0x01 0x00; all
        // 0xFF bytes wrap to all zeros.
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--) {
            // carries into the next byte
        }
    }
}
