/*
 * Encodes and parses BER-TLV data. A Reader walks a byte range and returns Tlv records that hold
 * only offsets into its array, so values are copied only when value or encoded is asked for.
 * reader(tlv) opens a child Reader over a constructed value for nested parsing. announcedLength
 * reads just the header of an object with a one-byte tag to find its total size, so a caller can
 * learn how many bytes to fetch before it has the rest.
 */
package app.synobex.identity;

import java.io.ByteArrayOutputStream;

/** Minimal BER-TLV encoder and reader. */
final class Tlv {
  /**
   * start, valueStart and end are offsets into the array of the Reader that produced this record,
   * and end is exclusive.
   */
  final int tag;
  final int start;
  final int valueStart;
  final int end;

  private Tlv(int tag, int start, int valueStart, int end) {
    this.tag = tag;
    this.start = start;
    this.valueStart = valueStart;
    this.end = end;
  }

  int valueLength() {
    return end - valueStart;
  }

  static byte[] encode(int tag, byte[] value) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The tag is written big-endian in as few bytes as it needs; for example 0x5F1F becomes 5F 1F.
    if (tag > 0xFFFF) output.write((tag >> 16) & 0xFF);
    if (tag > 0xFF) output.write((tag >> 8) & 0xFF);
    output.write(tag & 0xFF);
    int length = value.length;
    // Lengths use the shortest form: 100 is one byte 64, 200 becomes 81 C8, and 300 becomes 82 01
    // 2C.
    if (length < 128) {
      output.write(length);
    } else if (length < 256) {
      output.write(0x81);
      output.write(length);
    } else if (length < 65536) {
      output.write(0x82);
      output.write((length >> 8) & 0xFF);
      output.write(length & 0xFF);
    } else {
      output.write(0x83);
      output.write((length >> 16) & 0xFF);
      output.write((length >> 8) & 0xFF);
      output.write(length & 0xFF);
    }
    output.write(value, 0, value.length);
    return output.toByteArray();
  }

  /**
   * The result is the header size plus the value length, so 30 82 01 00 gives position 4 plus
   * length 256, which is 260 bytes.
   */
  static int announcedLength(byte[] input, int expectedTag, int maxLength)
      throws ChipException {
    if (input.length < 2 || (input[0] & 0xFF) != expectedTag) throw malformed();
    int position = 1;
    int first = input[position++] & 0xFF;
    int length;
    if (first <= 0x7F) {
      length = first;
    } else {
      int count = first & 0x7F;
      // Long form must use one to three length bytes, all of which must be present, with no
      // leading zero byte.
      if (count < 1 || count > 3 || input.length < count + 2 || input[position] == 0)
        throw malformed();
      length = 0;
      for (int i = 0; i < count; i++) {
        length = (length << 8) | (input[position++] & 0xFF);
      }
      // A length below 128 written in long form is not the shortest encoding, so it is rejected.
      if (length < 128) throw malformed();
    }
    int fullLength = position + length;
    if (fullLength > maxLength) throw malformed();
    return fullLength;
  }

  private static ChipException malformed() {
    return new ChipException(ChipException.Kind.MALFORMED);
  }

  /** Forward-only reader over a byte array or a parent TLV value range. */
  static final class Reader {
    final byte[] bytes;
    int position;
    final int end;

    Reader(byte[] bytes) {
      this(bytes, 0, bytes.length);
    }

    Reader(byte[] bytes, int position, int end) {
      this.bytes = bytes;
      this.position = position;
      this.end = end;
    }

    boolean isAtEnd() {
      return position >= end;
    }

    Tlv read() throws ChipException {
      int start = position;
      int tag = readTag();
      int length = readLength();
      // The value must fit inside this reader's range, not merely inside the array.
      if (length > end - position) throw malformed();
      int valueStart = position;
      position += length;
      return new Tlv(tag, start, valueStart, position);
    }

    Tlv expect(int tag) throws ChipException {
      Tlv tlv = read();
      if (tlv.tag != tag) throw malformed();
      return tlv;
    }

    byte[] expectValue(int tag) throws ChipException {
      return value(expect(tag));
    }

    /**
     * The tag is only peeked at: on a mismatch the position is restored and null is returned
     * without consuming anything.
     */
    Tlv optional(int tag) throws ChipException {
      if (isAtEnd()) return null;
      int saved = position;
      int next = readTag();
      position = saved;
      return next == tag ? read() : null;
    }

    /**
     * Used after the expected children have been read, to reject trailing bytes.
     */
    void finish() throws ChipException {
      if (position != end) throw malformed();
    }

    Reader reader(Tlv tlv) {
      return new Reader(bytes, tlv.valueStart, tlv.end);
    }

    byte[] value(Tlv tlv) {
      return Bytes.slice(bytes, tlv.valueStart, tlv.end);
    }

    byte[] encoded(Tlv tlv) {
      return Bytes.slice(bytes, tlv.start, tlv.end);
    }

    private int nextByte() throws ChipException {
      if (position >= end) throw malformed();
      return bytes[position++] & 0xFF;
    }

    private int readTag() throws ChipException {
      int value = nextByte();
      // Low five bits all set mean the tag continues; each following byte with bit 0x80 set
      // continues it further, and at most three tag bytes are accepted.
      if ((value & 0x1F) != 0x1F) return value;
      for (int i = 0; i < 2; i++) {
        int next = nextByte();
        value = (value << 8) | next;
        if ((next & 0x80) == 0) return value;
      }
      throw malformed();
    }

    private int readLength() throws ChipException {
      int first = nextByte();
      if ((first & 0x80) == 0) return first;
      int count = first & 0x7F;
      // Up to four length bytes are accepted, but any value above Integer.MAX_VALUE fails.
      if (count < 1 || count > 4) throw malformed();
      long length = 0;
      for (int i = 0; i < count; i++) length = (length << 8) | nextByte();
      if (length > Integer.MAX_VALUE) throw malformed();
      return (int) length;
    }
  }
}
