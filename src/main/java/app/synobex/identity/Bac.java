/*
 * Runs mutual authentication, starting with 3DES keys derived from the MRZ seed and an 8-byte chip
 * challenge. The terminal then sends its nonce, the chip nonce and its key material, encrypted and
 * MACed. After the reply is verified, both sides' key material is XORed into a new seed, and
 * session keys derived from it are handed to SecureMessaging with a counter built from both
 * nonces. Every intermediate secret is zeroed in finally blocks, whether the exchange succeeds or
 * throws.
 */
package app.synobex.identity;

// Basic Access Control: derives the session keys from the MRZ seed and opens secure messaging.
final class Bac {
  private Bac() {}

  static SecureMessaging authenticate(ChipAccess access, Apdu.Transport transport)
      throws ChipException {
    // Uses fresh random values: an 8-byte terminal nonce and 16 bytes of terminal key material.
    return authenticate(access, transport, ChipCrypto.random(8), ChipCrypto.random(16));
  }

  // Same flow with the terminal nonce and terminal key material supplied by the caller.
  static SecureMessaging authenticate(ChipAccess access,
      Apdu.Transport transport, byte[] rndIfd, byte[] kIfd) throws ChipException {
    byte[] seed = access.seed();
    // Counter 1 yields the encryption key and counter 2 the MAC key; the seed is zeroed right
    // after both are derived.
    byte[] kEnc = ChipCrypto.derive(seed, ChipCrypto.ENCRYPTION, ChipCrypto.SessionCipher.TDES);
    byte[] kMac = ChipCrypto.derive(seed, ChipCrypto.MAC, ChipCrypto.SessionCipher.TDES);
    Bytes.wipe(seed);
    // Zero IV for the 3DES encryption.
    byte[] pad = new byte[8];
    byte[] material = null;
    byte[] raw = null;
    byte[] keySeed = null;
    try {
      Apdu.Response challenge = transport.transmit(Apdu.Command.of(0x84, 0x00, 0x00, null, 8));
      if (!challenge.succeeded() || challenge.data.length != 8) {
        throw new ChipException(ChipException.Kind.UNSUPPORTED_CHIP);
      }
      byte[] rndIcc = challenge.data;
      // The plaintext is 8 + 8 + 16 = 32 bytes: terminal nonce, then chip nonce, then terminal key
      // material.
      material = Bytes.concat(rndIfd, rndIcc, kIfd);
      byte[] encrypted = ChipCrypto.encrypt(ChipCrypto.BlockCipher.TDES, kEnc, pad, material);
      byte[] mac = ChipCrypto.retailMac(kMac, ChipCrypto.pad(encrypted, 8));
      byte[] data = Bytes.concat(encrypted, mac);
      Apdu.Response response =
          transport.transmit(Apdu.Command.of(0x82, 0x00, 0x00, data, 40));
      if (!response.succeeded()) throw new ChipException(ChipException.Kind.ACCESS_DENIED);
      // A valid reply is 32 bytes of ciphertext followed by an 8-byte MAC, as the slices below
      // assume.
      if (response.data.length != 40) throw new ChipException(ChipException.Kind.MALFORMED);
      byte[] body = Bytes.slice(response.data, 0, 32);
      byte[] returnedMac = ChipCrypto.retailMac(kMac, ChipCrypto.pad(body, 8));
      // The MAC is verified before anything is decrypted.
      if (!Bytes.constantTimeEqual(returnedMac, Bytes.slice(response.data, 32, 40))) {
        throw new ChipException(ChipException.Kind.ACCESS_DENIED);
      }
      raw = ChipCrypto.decrypt(ChipCrypto.BlockCipher.TDES, kEnc, pad, body);
      // The chip returns the nonces in swapped order, with its own nonce first. Its 16 bytes of
      // key material sit at offsets 16 to 31.
      byte[] echoedIcc = Bytes.slice(raw, 0, 8);
      byte[] echoedIfd = Bytes.slice(raw, 8, 16);
      if (!Bytes.constantTimeEqual(echoedIcc, rndIcc) || !Bytes.constantTimeEqual(echoedIfd, rndIfd)) {
        throw new ChipException(ChipException.Kind.ACCESS_DENIED);
      }
      // Session key seed: terminal key material XOR chip key material.
      keySeed = new byte[16];
      for (int i = 0; i < 16; i++) {
        keySeed[i] = (byte) (kIfd[i] ^ raw[16 + i]);
      }
      byte[] sessionEnc = ChipCrypto.derive(keySeed, ChipCrypto.ENCRYPTION, ChipCrypto.SessionCipher.TDES);
      byte[] sessionMac = ChipCrypto.derive(keySeed, ChipCrypto.MAC, ChipCrypto.SessionCipher.TDES);
      try {
        // The send sequence counter is 8 bytes: the last four bytes of the chip nonce, then the
        // last four of the terminal nonce.
        byte[] sessionIcc = Bytes.slice(rndIcc, 4, 8);
        byte[] sessionIfd = Bytes.slice(rndIfd, 4, 8);
        byte[] ssc = Bytes.concat(sessionIcc, sessionIfd);
        return new SecureMessaging(ChipCrypto.SessionCipher.TDES, sessionEnc, sessionMac, ssc);
      } finally {
        // These arrays are zeroed as soon as the SecureMessaging constructor returns.
        Bytes.wipe(sessionEnc);
        Bytes.wipe(sessionMac);
      }
    } finally {
      Bytes.wipe(kEnc);
      Bytes.wipe(kMac);
      Bytes.wipe(material);
      Bytes.wipe(pad);
      Bytes.wipe(raw);
      Bytes.wipe(keySeed);
    }
  }
}
