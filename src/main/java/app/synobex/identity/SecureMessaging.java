/*
 * Wraps outgoing chip commands in secure messaging and checks and decrypts the chip's replies,
 * using one encryption key, one MAC key and a send-sequence counter. The counter is shared by both
 * directions: protect and unprotect each advance it before use, so every protected command must be
 * followed by unprotecting its own response, in order, or the MACs stop matching. The counter goes
 * into every MAC input and, for AES, into the IV, so no two messages are processed under the same
 * IV and MAC input. close wipes all three secrets once the session ends.
 */
package app.synobex.identity;

import java.io.ByteArrayOutputStream;

/** Wraps and unwraps APDUs with secure messaging over a session cipher. */
final class SecureMessaging {
  final ChipCrypto.SessionCipher cipher;

  private final byte[] encryptionKey;
  private final byte[] macKey;
  private final byte[] counter;

  SecureMessaging(
      ChipCrypto.SessionCipher cipher,
      byte[] encryptionKey,
      byte[] macKey,
      byte[] initialCounter) {
    this.cipher = cipher;
    // Copies are kept, so the caller may wipe its own arrays, and close wipes only these copies.
    this.encryptionKey = encryptionKey.clone();
    this.macKey = macKey.clone();
    this.counter = initialCounter.clone();
  }

  void close() {
    Bytes.wipe(encryptionKey);
    Bytes.wipe(macKey);
    Bytes.wipe(counter);
  }

  private int blockSize() {
    return cipher.block.blockSize;
  }

  Apdu.Command protect(Apdu.Command command) throws ChipException {
    // Advancing before use means the first command is processed under the initial counter plus
    // one.
    increment();
    // Setting bits 0x0C in the class byte marks the command as protected; the header that goes
    // into the MAC carries the same bits.
    byte cla = (byte) (command.cla | 0x0C);
    byte ins = (byte) command.ins;
    byte p1 = (byte) command.p1;
    byte p2 = (byte) command.p2;
    byte[] header = {cla, ins, p1, p2};
    // An odd instruction carries its ciphertext under tag 0x85 with no prefix; an even one uses
    // tag 0x87, where the value starts with the padding-indicator byte 0x01.
    boolean oddIns = (command.ins & 1) == 1;

    byte[] encryptedData = new byte[0];
    if (command.data.length > 0) {
      byte[] padded = ChipCrypto.pad(command.data, blockSize());
      byte[] encrypted = ChipCrypto.encrypt(cipher.block, encryptionKey, iv(), padded);
      Bytes.wipe(padded);
      encryptedData =
          oddIns
              ? Tlv.encode(0x85, encrypted)
              : Tlv.encode(0x87, Bytes.concat(new byte[] {0x01}, encrypted));
    }

    byte[] expected = new byte[0];
    // A negative ne means no expected-length object; otherwise the Le field goes into tag 0x97 and
    // is covered by the MAC.
    if (command.ne >= 0) expected = Tlv.encode(0x97, command.leField());
    // The MAC covers the counter, the padded header and then the data objects, and the whole
    // sequence is padded once more to a block boundary.
    byte[] authenticatedInput =
        ChipCrypto.pad(
            Bytes.concat(
                counter,
                ChipCrypto.pad(header, blockSize()),
                encryptedData,
                expected),
            blockSize());
    byte[] authenticator = ChipCrypto.mac(cipher.block, macKey, authenticatedInput);
    byte[] protectedData = Bytes.concat(encryptedData, expected, Tlv.encode(0x8E, authenticator));
    // Extended form is needed when the wrapped data exceeds 255 bytes or more than 256 response
    // bytes are wanted; for example, 300 bytes of protected data ask for up to 65536 response
    // bytes.
    boolean extended = protectedData.length > 255 || command.ne > 256;
    return new Apdu.Command(
        command.cla | 0x0C, command.ins, command.p1, command.p2, protectedData, extended ? 65536 : 256);
  }

  Apdu.Response unprotect(Apdu.Response response) throws ChipException {
    increment();
    Tlv.Reader reader = new Tlv.Reader(response.data);
    ByteArrayOutputStream authenticatedTlv = new ByteArrayOutputStream();
    byte[] encryptedData = null;
    boolean padIndicator = false;
    byte[] status = null;
    byte[] authenticator = null;

    // Objects must arrive in the order data, status (0x99), MAC (0x8E); a repeat, an object out of
    // order or an unknown tag fails.
    while (!reader.isAtEnd()) {
      Tlv tlv = reader.read();
      byte[] encoded = reader.encoded(tlv);
      switch (tlv.tag) {
        case 0x85:
        case 0x87:
          if (encryptedData != null || status != null || authenticator != null)
            throw smError();
          encryptedData = reader.value(tlv);
          padIndicator = tlv.tag == 0x87;
          authenticatedTlv.write(encoded, 0, encoded.length);
          break;
        case 0x99:
          if (status != null || authenticator != null || tlv.valueLength() != 2) throw smError();
          status = reader.value(tlv);
          authenticatedTlv.write(encoded, 0, encoded.length);
          break;
        case 0x8E:
          // The MAC object itself is not added to the authenticated bytes.
          if (authenticator != null || tlv.valueLength() != 8) throw smError();
          authenticator = reader.value(tlv);
          break;
        default:
          throw smError();
      }
    }
    // Status and MAC are mandatory, while the data object is optional.
    if (status == null || authenticator == null) throw smError();

    byte[] authenticatedInput =
        ChipCrypto.pad(Bytes.concat(counter, authenticatedTlv.toByteArray()), blockSize());
    byte[] expected = ChipCrypto.mac(cipher.block, macKey, authenticatedInput);
    // The MAC is checked before anything is decrypted.
    if (!Bytes.constantTimeEqual(expected, authenticator)) throw smError();

    byte[] plaintext = new byte[0];
    if (encryptedData != null) {
      byte[] ciphertext = encryptedData;
      if (padIndicator) {
        if (ciphertext.length == 0 || ciphertext[0] != 0x01) throw smError();
        ciphertext = Bytes.slice(ciphertext, 1, ciphertext.length);
      }
      if (ciphertext.length == 0 || ciphertext.length % blockSize() != 0) throw smError();
      byte[] padded = ChipCrypto.decrypt(cipher.block, encryptionKey, iv(), ciphertext);
      plaintext = ChipCrypto.unpad(padded);
      Bytes.wipe(padded);
    }
    // The status words come from the authenticated 0x99 object, not from the unprotected trailer
    // of the response.
    return new Apdu.Response(plaintext, status[0], status[1]);
  }

  private byte[] iv() throws ChipException {
    // TDES uses an all-zero IV; AES derives the IV by encrypting the current counter under the
    // encryption key.
    if (cipher.block == ChipCrypto.BlockCipher.TDES) return new byte[8];
    return ChipCrypto.encrypt(
        ChipCrypto.BlockCipher.AES, encryptionKey, new byte[16], counter);
  }

  /**
   * Big-endian increment with carry: ..00 FF becomes ..01 00, and an all-FF counter wraps to zero.
   */
  private void increment() {
    for (int i = counter.length - 1; i >= 0; i--) {
      counter[i]++;
      if (counter[i] != 0) break;
    }
  }

  private static ChipException smError() {
    return new ChipException(ChipException.Kind.SECURE_MESSAGING);
  }
}
