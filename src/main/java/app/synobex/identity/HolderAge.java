/*
 * Classifies the holder's age from DG1. mrz pulls the zone text out of a nested tag-length-value
 * structure, birthDate reads the six-digit date at a position that depends on the text length and
 * verifies its check digit, and isAdult compares the 18th birthday with today. Any failure in
 * structure, length, characters, check digit or date yields UNKNOWN.
 */
package app.synobex.identity;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Year;

/** Reads the MRZ from DG1 and classifies the holder as adult, minor or unknown. */
enum HolderAge {
  ADULT,
  MINOR,
  UNKNOWN;

  static HolderAge of(byte[] dg1, LocalDate today) {
    String mrz = mrz(dg1);
    LocalDate birth = mrz == null ? null : birthDate(mrz, today);
    if (birth == null) return UNKNOWN;
    return isAdult(birth, today) ? ADULT : MINOR;
  }

  static String mrz(byte[] dg1) {
    if (dg1 == null) return null;
    int[] outer = element(dg1, 0, new int[] {0x61});
    // The 0x61 element must end exactly at the end of dg1, and the 5F1F element inside it must end
    // at the same place, so trailing bytes are rejected.
    if (outer == null || outer[1] != dg1.length) return null;
    int[] mrz = element(dg1, outer[0], new int[] {0x5F, 0x1F});
    if (mrz == null || mrz[1] != outer[1]) return null;
    // ISO-8859-1 maps each byte to one char, so the string length equals the byte count.
    String value = new String(dg1, mrz[0], mrz[1] - mrz[0], StandardCharsets.ISO_8859_1);
    return offset(value.length()) < 0 || !value.matches("[A-Z0-9<]+") ? null : value;
  }

  static LocalDate birthDate(String mrz, LocalDate today) {
    int at = offset(mrz.length());
    if (at < 0) return null;
    String yymmdd = mrz.substring(at, at + 6);
    // The character right after the date must equal the check digit of those six digits.
    if (!yymmdd.matches("[0-9]{6}") || mrz.charAt(at + 6) - '0' != checkDigit(yymmdd)) {
      return null;
    }
    int year = Integer.parseInt(yymmdd.substring(0, 2));
    int month = Integer.parseInt(yymmdd.substring(2, 4));
    int day = Integer.parseInt(yymmdd.substring(4, 6));
    try {
      LocalDate candidate = LocalDate.of(2000 + year, month, day);
      // A date later than today is moved back a century: with today 2024-05-01, 150310 gives
      // 2015-03-10 and 990101 gives 1999-01-01. An impossible date such as 990231 becomes null.
      return candidate.isAfter(today) ? LocalDate.of(1900 + year, month, day) : candidate;
    } catch (DateTimeException e) {
      return null;
    }
  }

  /**
   * A February 29 birth reaches 18 on March 1 in a non-leap year: born 2008-02-29, the holder is a
   * minor on 2026-02-28 and an adult from 2026-03-01.
   */
  static boolean isAdult(LocalDate birth, LocalDate today) {
    int year = birth.getYear() + 18;
    LocalDate coming =
        birth.getMonthValue() == 2
                && birth.getDayOfMonth() == 29
                && !Year.isLeap(year)
            ? LocalDate.of(year, 3, 1)
            : LocalDate.of(year, birth.getMonthValue(), birth.getDayOfMonth());
    return !today.isBefore(coming);
  }

  /**
   * Weights 7, 3, 1 repeat; '<' counts 0, digits their value, letters A = 10 up to Z = 35. For
   * example, 740812 gives 49 + 12 + 0 + 56 + 3 + 2 = 122, so the check digit is 2.
   */
  static int checkDigit(String value) {
    int[] weights = {7, 3, 1};
    int sum = 0;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      int digit = c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10;
      sum += digit * weights[i % weights.length];
    }
    return sum % 10;
  }

  /**
   * Matches the tag bytes, then reads a short length or a long length of 1 to 3 bytes; 5F 1F 81 58
   * gives an 88-byte value. Returns the value's start and end offsets, or null if the tag differs
   * or the value overruns bytes. Three length bytes at most keep offset + length within int.
   */
  private static int[] element(byte[] bytes, int offset, int[] tag) {
    for (int i = 0; i < tag.length; i++) {
      if (offset + i >= bytes.length || (bytes[offset + i] & 0xFF) != tag[i]) return null;
    }
    offset += tag.length;
    if (offset >= bytes.length) return null;
    int length = bytes[offset++] & 0xFF;
    if ((length & 0x80) != 0) {
      int count = length & 0x7F;
      if (count < 1 || count > 3 || offset + count > bytes.length) return null;
      length = 0;
      for (int i = 0; i < count; i++) length = length * 256 + (bytes[offset++] & 0xFF);
    }
    return offset + length <= bytes.length ? new int[] {offset, offset + length} : null;
  }

  /**
   * Position of the birth date for each of the three accepted text lengths; any other length gives
   * -1, which callers treat as rejection.
   */
  private static int offset(int length) {
    return switch (length) {
      case 88 -> 57;
      case 72 -> 49;
      case 90 -> 30;
      default -> -1;
    };
  }
}
