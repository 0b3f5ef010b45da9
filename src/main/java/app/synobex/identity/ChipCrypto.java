/*
 * Supplies the block-cipher primitives for the chip session: CBC encryption and decryption with no
 * padding, block padding and unpadding, two MAC schemes and session-key derivation. `encrypt` and
 * `decrypt` both go through `run`, and `retailMac` and `cmac` are built on them; `mac` chooses one
 * of the two from the cipher. Every failure, whether a bad length, a bad key or a provider error,
 * surfaces as a `ChipException` of kind `MALFORMED`. Intermediate key material that this class
 * builds is wiped once it has been used.
 */
package app.synobex.identity;

import app.synobex.identity.ChipException.Kind;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ChipCrypto {
    static final int ENCRYPTION = 1;
    static final int MAC = 2;
    static final int PACE = 3;
    /**
     * A single shared generator serves every `random` call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private ChipCrypto() {
    }

    static byte[] random(int bytes) {
        byte[] output = new byte[bytes];
        RANDOM.nextBytes(output);
        return output;
    }

    static byte[] encrypt(BlockCipher cipher, byte[] key, byte[] iv, byte[] input) throws ChipException {
        return run(Cipher.ENCRYPT_MODE, cipher, key, iv, input);
    }

    static byte[] decrypt(BlockCipher cipher, byte[] key, byte[] iv, byte[] input) throws ChipException {
        return run(Cipher.DECRYPT_MODE, cipher, key, iv, input);
    }

    /**
     * Checks only that `input` is a whole number of blocks, so 24 bytes pass for TDES but fail for
     * AES. A wrong key or IV length throws inside `init`, and that exception is mapped to
     * `MALFORMED`.
     */
    private static byte[] run(int mode, BlockCipher cipher, byte[] key, byte[] iv, byte[] input)
            throws ChipException {
        if (input.length % cipher.blockSize != 0) {
            throw new ChipException(Kind.MALFORMED);
        }
        // A 16-byte TDES key K1‖K2 becomes K1‖K2‖K1, the three-key form that `DESede` accepts. AES
        // keys are used as given.
        byte[] keyMaterial = cipher == BlockCipher.TDES ? Bytes.concat(key, Bytes.slice(key, 0, 8)) : key;
        try {
            Cipher engine = Cipher.getInstance(cipher == BlockCipher.TDES
                    ? "DESede/CBC/NoPadding"
                    : "AES/CBC/NoPadding");
            engine.init(mode, new SecretKeySpec(keyMaterial, cipher == BlockCipher.TDES ? "DESede" : "AES"),
                    new IvParameterSpec(iv));
            return engine.doFinal(input);
        } catch (GeneralSecurityException failure) {
            throw new ChipException(Kind.MALFORMED);
        } finally {
            // Only the expanded TDES copy is wiped; the caller's own key array is left intact.
            if (keyMaterial != key) {
                Bytes.wipe(keyMaterial);
            }
        }
    }

    /**
     * Always adds at least one byte, a 0x80 followed by zeros. For example, 5 bytes with a block
     * size of 8 become 8 bytes with 0x80 at index 5, and 8 bytes become 16.
     */
    static byte[] pad(byte[] input, int blockSize) {
        byte[] output = new byte[(input.length / blockSize + 1) * blockSize];
        System.arraycopy(input, 0, output, 0, input.length);
        output[input.length] = (byte) 0x80;
        return output;
    }

    /**
     * Reverses `pad`: skips trailing zeros, then requires a 0x80 byte. Input that is empty, all
     * zero, or ends in any other byte is rejected as `MALFORMED`.
     */
    static byte[] unpad(byte[] input) throws ChipException {
        int index = input.length - 1;
        while (index >= 0 && input[index] == 0) {
            index--;
        }
        if (index < 0 || (input[index] & 0xff) != 0x80) {
            throw new ChipException(Kind.MALFORMED);
        }
        return Bytes.slice(input, 0, index);
    }

    /**
     * Needs a 16-byte key and non-empty, block-aligned data, so callers must `pad` first.
     */
    static byte[] retailMac(byte[] key, byte[] data) throws ChipException {
        if (key.length != 16 || data.length == 0 || data.length % 8 != 0) {
            throw new ChipException(Kind.MALFORMED);
        }
        // Repeating each half makes `run` expand it to K‖K‖K, so TDES behaves as single DES under
        // that half.
        byte[] leftKey = Bytes.concat(Bytes.slice(key, 0, 8), Bytes.slice(key, 0, 8));
        byte[] rightKey = Bytes.concat(Bytes.slice(key, 8, 16), Bytes.slice(key, 8, 16));
        byte[] iv = new byte[8];
        try {
            byte[] chained = encrypt(BlockCipher.TDES, leftKey, iv, data);
            byte[] lastBlock = Bytes.slice(chained, chained.length - 8, chained.length);
            // Runs CBC under the left half across all blocks, then decrypts the last block under
            // the right half and encrypts it again under the left. The result is 8 bytes.
            byte[] inverted = decrypt(BlockCipher.TDES, rightKey, iv, lastBlock);
            return encrypt(BlockCipher.TDES, leftKey, iv, inverted);
        } finally {
            Bytes.wipe(leftKey);
            Bytes.wipe(rightKey);
        }
    }

    /**
     * The zero block encrypted under `key` gives L. Two doublings of L give the subkeys K1 and K2,
     * and the last block of the CBC encryption with a zero IV is the 16-byte tag.
     */
    static byte[] cmac(byte[] key, byte[] data) throws ChipException {
        byte[] zero = new byte[16];
        byte[] l = encrypt(BlockCipher.AES, key, zero, zero);
        byte[] k1 = doubled(l);
        byte[] k2 = doubled(k1);
        byte[] message;
        byte[] internalKey;
        // Empty data counts as not full, so it is padded to a single block and uses K2.
        boolean full = data.length > 0 && data.length % 16 == 0;
        if (full) {
            message = data.clone();
            internalKey = k1;
        } else {
            message = pad(data, 16);
            internalKey = k2;
        }
        // The subkey is mixed only into the final block before encryption.
        int start = message.length - 16;
        for (int index = 0; index < 16; index++) {
            message[start + index] ^= internalKey[index];
        }
        byte[] tagBlocks = encrypt(BlockCipher.AES, key, zero, message);
        Bytes.wipe(l);
        Bytes.wipe(k1);
        Bytes.wipe(k2);
        return Bytes.slice(tagBlocks, tagBlocks.length - 16, tagBlocks.length);
    }

    /**
     * The AES path truncates the CMAC to 8 bytes, which matches the length of the TDES retail MAC.
     */
    static byte[] mac(BlockCipher cipher, byte[] macKey, byte[] data) throws ChipException {
        return cipher == BlockCipher.TDES
                ? retailMac(macKey, data)
                : Bytes.slice(cmac(macKey, data), 0, 8);
    }

    /**
     * Shifts the whole array left by one bit, carrying each byte's top bit into the byte before
     * it. When the original first bit was set, 0x87 is XORed into the last byte; for example, 80
     * 00…00 becomes 00…87.
     */
    private static byte[] doubled(byte[] input) {
        byte[] output = new byte[input.length];
        for (int index = 0; index < input.length; index++) {
            int next = index + 1 < input.length ? (input[index + 1] & 0xff) >> 7 : 0;
            output[index] = (byte) (((input[index] & 0xff) << 1) | next);
        }
        if ((input[0] & 0x80) != 0) {
            output[output.length - 1] ^= 0x87;
        }
        return output;
    }

    /**
     * Hashes the secret followed by the counter. TDES and AES-128 take the first 16 bytes of
     * SHA-1, AES-192 takes the first 24 of SHA-256, and AES-256 takes all 32. Any other AES size
     * throws `UNSUPPORTED_CHIP`.
     */
    static byte[] derive(byte[] sharedSecret, int counter, SessionCipher sessionCipher)
            throws ChipException {
        // The counter is written as a 4-byte big-endian value with its top three bytes zero, so
        // counter 1 appends 00 00 00 01.
        byte[] source = Bytes.concat(sharedSecret, new byte[]{0, 0, 0, (byte) counter});
        try {
            if (sessionCipher.block == BlockCipher.TDES) {
                byte[] digest = Bytes.digest("SHA-1", source);
                byte[] key = adjustParity(Bytes.slice(digest, 0, 16));
                Bytes.wipe(digest);
                return key;
            }
            switch (sessionCipher.keyBits) {
                case 128:
                    byte[] sha1 = Bytes.digest("SHA-1", source);
                    byte[] key128 = Bytes.slice(sha1, 0, 16);
                    Bytes.wipe(sha1);
                    return key128;
                case 192: {
                    byte[] sha256 = Bytes.sha256(source);
                    byte[] key192 = Bytes.slice(sha256, 0, 24);
                    Bytes.wipe(sha256);
                    return key192;
                }
                case 256:
                    return Bytes.sha256(source);
                default:
                    throw new ChipException(Kind.UNSUPPORTED_CHIP);
            }
        } finally {
            Bytes.wipe(source);
        }
    }

    /**
     * Forces odd parity in each byte through its lowest bit. For example, 0x06 (two bits set)
     * becomes 0x07, while 0x03 becomes 0x02 because one bit is already odd.
     */
    static byte[] adjustParity(byte[] input) {
        byte[] output = new byte[input.length];
        for (int index = 0; index < input.length; index++) {
            int value = input[index] & 0xfe;
            if (Integer.bitCount(value) % 2 == 0) {
                value |= 1;
            }
            output[index] = (byte) value;
        }
        return output;
    }

    enum BlockCipher {
        TDES(8),
        AES(16);

        final int blockSize;

        BlockCipher(int blockSize) {
            this.blockSize = blockSize;
        }
    }

    /**
     * Pairs a block cipher with a key size. TDES has a fixed instance of 112 bits, and AES sizes
     * come from `aes`; `derive` accepts only 128, 192 or 256.
     */
    static final class SessionCipher {
        static final SessionCipher TDES = new SessionCipher(BlockCipher.TDES, 112);
        final BlockCipher block;
        final int keyBits;

        private SessionCipher(BlockCipher block, int keyBits) {
            this.block = block;
            this.keyBits = keyBits;
        }

        static SessionCipher aes(int keyBits) {
            return new SessionCipher(BlockCipher.AES, keyBits);
        }
    }
}
