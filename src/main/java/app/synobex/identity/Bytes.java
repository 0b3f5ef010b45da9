/*
 * Byte-array helpers shared by the chip code: joining and cutting arrays, zeroing secrets,
 * comparing MACs without early exit, hex and Base64 text forms, and message digests.
 */
package app.synobex.identity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

final class Bytes {
  private Bytes() {}

  /**
   * Works in two passes: sum the lengths, then copy each part in order. No parts gives an empty
   * array, and a null part throws NullPointerException.
   */
  static byte[] concat(final byte[]... parts) {
    int length = 0;
    for (final byte[] part : parts) length += part.length;
    final byte[] result = new byte[length];
    int offset = 0;
    for (final byte[] part : parts) {
      System.arraycopy(part, 0, result, offset, part.length);
      offset += part.length;
    }
    return result;
  }

  /**
   * The end index is exclusive, so slice(x, 32, 40) returns the 8 bytes at 32 to 39.
   */
  static byte[] slice(final byte[] input, final int from, final int to) {
    return Arrays.copyOfRange(input, from, to);
  }

  /**
   * Null is ignored so that finally blocks can wipe variables that were never assigned.
   */
  static void wipe(final byte[] input) {
    if (input != null) Arrays.fill(input, (byte) 0);
  }

  // Timing-independent comparison via MessageDigest.isEqual; false when either side is null.
  static boolean constantTimeEqual(final byte[] a, final byte[] b) {
    if (a == null || b == null) return false;
    return MessageDigest.isEqual(a, b);
  }

  /**
   * Whitespace is stripped first, so "0a ff" becomes {0x0a, (byte) 0xff}. A non-hex pair makes
   * Integer.parseInt throw NumberFormatException.
   */
  static byte[] hex(final String text) {
    final String stripped = text.replaceAll("\\s", "");
    if ((stripped.length() % 2) != 0) throw new IllegalArgumentException("odd hex length");
    final byte[] result = new byte[stripped.length() / 2];
    for (int index = 0; index < result.length; index++) {
      result[index] = (byte) Integer.parseInt(stripped.substring(index * 2, index * 2 + 2), 16);
    }
    return result;
  }

  static String hexOf(final byte[] input) {
    final StringBuilder builder = new StringBuilder(input.length * 2);
    // Masking with 0xFF prints a negative byte such as -1 as ff rather than a sign-extended value.
    for (final byte value : input) builder.append(String.format("%02x", value & 0xFF));
    return builder.toString();
  }

  static byte[] utf8(final String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static byte[] sha256(final byte[] input) {
    return digest("SHA-256", input);
  }

  /**
   * A missing algorithm becomes an unchecked IllegalStateException, so callers need not declare
   * it.
   */
  static byte[] digest(final String algorithm, final byte[] input) {
    try {
      return MessageDigest.getInstance(algorithm).digest(input);
    } catch (final NoSuchAlgorithmException exception) {
      throw new IllegalStateException(algorithm, exception);
    }
  }

  static String base64Url(final byte[] input) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(input);
  }

  static String base64(final byte[] input) {
    return Base64.getEncoder().encodeToString(input);
  }
}
