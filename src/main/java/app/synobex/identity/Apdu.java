/*
 * Builds command APDUs in short or extended form, splits chip replies into data and status words,
 * and refuses any command outside a fixed set of instructions. Command masks its header values
 * when it is constructed. It then chooses the length encoding from the data size and the expected
 * response length ne. Response treats the last two raw bytes as the status. Transport is the
 * single point through which a Command goes out and a Response comes back.
 */
package app.synobex.identity;

import java.io.ByteArrayOutputStream;

// ISO 7816-4 APDU encoding and an allow-list filter for the commands that may be sent to the chip.
final class Apdu {
  private Apdu() {}

  static final class Command {
    final int cla;
    final int ins;
    final int p1;
    final int p2;
    final byte[] data;
    // -1 means no Le field is sent. 256 and 65536 are encoded as 0x00 / 0x0000 per ISO 7816-4.
    int ne;

    Command(int cla, int ins, int p1, int p2, byte[] data, int ne) {
      // Masking keeps each header value in 0 to 255. This way the comparisons in check and the
      // single-byte writes in encoded see the intended byte, even when a negative int is passed.
      this.cla = cla & 0xFF;
      this.ins = ins & 0xFF;
      this.p1 = p1 & 0xFF;
      this.p2 = p2 & 0xFF;
      this.data = data == null ? new byte[0] : data;
      this.ne = ne;
    }

    /**
     * The of factories always use class byte 00; only the constructor can set another class.
     */
    static Command of(int ins, int p1, int p2) {
      return new Command(0, ins, p1, p2, null, -1);
    }

    static Command of(int ins, int p1, int p2, byte[] data) {
      return new Command(0, ins, p1, p2, data, -1);
    }

    static Command of(int ins, int p1, int p2, byte[] data, int ne) {
      return new Command(0, ins, p1, p2, data, ne);
    }

    /**
     * Extended form is needed once the data exceeds 255 bytes or ne exceeds 256. An ne of exactly
     * 256 still fits the short form as a single zero Le byte.
     */
    boolean isExtended() {
      return this.data.length > 255 || this.ne > 256;
    }

    byte[] leField() {
      if (this.ne < 0) return new byte[0];
      // Extended Le is two bytes; for example, ne 300 gives 01 2C.
      if (this.isExtended()) {
        if (this.ne >= 65536) return new byte[] {0x00, 0x00};
        return new byte[] {(byte) (this.ne >> 8), (byte) this.ne};
      }
      if (this.ne >= 256) return new byte[] {0x00};
      return new byte[] {(byte) this.ne};
    }

    /**
     * Example: of(0x84, 0, 0, null, 8) encodes to 00 84 00 00 08. With no data and ne -1, only the
     * four header bytes are produced.
     */
    byte[] encoded() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(this.cla);
      out.write(this.ins);
      out.write(this.p1);
      out.write(this.p2);
      if (this.isExtended()) {
        // The extended form starts with one 00 marker. It precedes the two-byte Lc, or the
        // two-byte Le when there is no data.
        if (this.data.length > 0 || this.ne >= 0) out.write(0x00);
        if (this.data.length > 0) {
          out.write(this.data.length >> 8);
          out.write(this.data.length & 0xFF);
          out.write(this.data, 0, this.data.length);
        }
      } else if (this.data.length > 0) {
        out.write(this.data.length);
        out.write(this.data, 0, this.data.length);
      }
      byte[] le = this.leField();
      out.write(le, 0, le.length);
      return out.toByteArray();
    }
  }

  static final class Response {
    final byte[] data;
    final int sw1;
    final int sw2;

    Response(byte[] data, int sw1, int sw2) {
      this.data = data;
      // Raw bytes are signed, so masking turns (byte) 0x90 back into 0x90 and lets status() form
      // 0x9000.
      this.sw1 = sw1 & 0xFF;
      this.sw2 = sw2 & 0xFF;
    }

    /**
     * Fewer than two bytes cannot carry the status words and are rejected as MALFORMED. A bare 90
     * 00 yields empty data and success.
     */
    static Response parse(byte[] raw) throws ChipException {
      if (raw == null || raw.length < 2) {
        throw new ChipException(ChipException.Kind.MALFORMED);
      }
      return new Response(
          Bytes.slice(raw, 0, raw.length - 2),
          raw[raw.length - 2],
          raw[raw.length - 1]);
    }

    int status() {
      return (this.sw1 << 8) | this.sw2;
    }

    boolean succeeded() {
      return this.status() == 0x9000;
    }
  }

  interface Transport {
    Response transmit(Command command) throws ChipException;
  }

  // INS-based allow-list: EXTERNAL AUTHENTICATE, GET CHALLENGE, GENERAL AUTHENTICATE,
  // INTERNAL AUTHENTICATE, SELECT and the two READ BINARY forms, plus one MSE variant.
  static void check(Command command) throws ChipException {
    // The class byte must be plain (00), secure messaging (0C) or command chaining (10).
    if (command.cla != 0x00 && command.cla != 0x0C && command.cla != 0x10) {
      throw new ChipException(ChipException.Kind.FORBIDDEN_COMMAND);
    }
    // CLA and INS are already masked to 0 to 255, so hex cases above 0x7F match.
    switch (command.ins) {
      case 0x82:
      case 0x84:
      case 0x86:
      case 0x88:
      case 0xA4:
      case 0xB0:
      case 0xB1:
        return;
      case 0x22:
        // MSE:Set AT is only allowed with P1 = C1 and P2 = A4.
        if (command.p1 == 0xC1 && command.p2 == 0xA4) return;
        throw new ChipException(ChipException.Kind.FORBIDDEN_COMMAND);
      default:
        // Every other instruction is refused.
        throw new ChipException(ChipException.Kind.FORBIDDEN_COMMAND);
    }
  }
}
