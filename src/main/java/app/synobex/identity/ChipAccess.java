/*
 * Validates and holds the password used to open the chip, then turns it into the inputs the
 * protocols need. The two factories enforce the format of either a six-digit CAN or the MRZ
 * triple. The instance methods derive the PACE password reference and password. For MRZ access,
 * they also build the check-digited information string, from which both the PACE password and the
 * BAC key seed are hashed.
 */
package app.synobex.identity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

// Access credentials for the chip: either the CAN printed on the card, or the MRZ fields of the
// document.
final class ChipAccess {
  // Either the CAN is set, or the three MRZ fields are.
  final String can;
  final String documentNumber;
  final String birthDate;
  final String expiryDate;

  private ChipAccess(String can, String documentNumber, String birthDate, String expiryDate) {
    this.can = can;
    this.documentNumber = documentNumber;
    this.birthDate = birthDate;
    this.expiryDate = expiryDate;
  }

  /**
   * Anything other than exactly six ASCII digits, including null, is refused as ACCESS_DENIED.
   */
  static ChipAccess can(String can) throws ChipException {
    if (can == null || !can.matches("[0-9]{6}")) {
      throw new ChipException(ChipException.Kind.ACCESS_DENIED);
    }
    return new ChipAccess(can, null, null, null);
  }

  static ChipAccess mrz(String documentNumber, String birthDate, String expiryDate)
      throws ChipException {
    // Null becomes empty, which then fails the pattern. Lowercase letters and spaces are
    // normalized before the 1 to 20 character check.
    final String doc =
        (documentNumber == null ? "" : documentNumber.toUpperCase(Locale.ROOT)).replace(" ", "");
    if (!doc.matches("[0-9A-Z]{1,20}")) {
      throw new ChipException(ChipException.Kind.ACCESS_DENIED);
    }
    // Dates are six digits read as year, month and day. The day is only checked against 1 to 31,
    // so 990231 passes.
    if (!validDate(birthDate) || !validDate(expiryDate)) {
      throw new ChipException(ChipException.Kind.ACCESS_DENIED);
    }
    return new ChipAccess(null, doc, birthDate, expiryDate);
  }

  /**
   * Only the CAN field decides the kind. This holds because can() always sets it and mrz() never
   * does.
   */
  boolean isMrz() {
    return this.can == null;
  }

  // PACE password reference: 1 for the MRZ, 2 for the CAN.
  int paceReference() {
    return isMrz() ? 0x01 : 0x02;
  }

  // Names the access kind only. Never carries the password itself.
  String label() {
    return isMrz() ? "mrz" : "can";
  }

  // The password input to the PACE key derivation: the SHA-1 of the MRZ information, or the CAN
  // itself.
  byte[] pacePassword() {
    if (isMrz()) return Bytes.digest("SHA-1", information().getBytes(StandardCharsets.US_ASCII));
    return this.can.getBytes(StandardCharsets.US_ASCII);
  }

  // Document number padded to nine characters, birth date and expiry date, each followed by its
  // check digit.
  String information() {
    // Numbers shorter than nine characters are filled with '<', and longer ones are kept whole.
    // Example: L898902C becomes L898902C<, whose check digit is 3.
    StringBuilder doc = new StringBuilder(this.documentNumber);
    while (doc.length() < 9) doc.append('<');
    String docWithCheck = doc.toString() + checkDigit(doc.toString());
    return docWithCheck + this.birthDate + checkDigit(this.birthDate)
        + this.expiryDate + checkDigit(this.expiryDate);
  }

  // Key seed: the first 16 bytes of SHA-1 over the MRZ information.
  byte[] seed() {
    // SHA-1 gives 20 bytes; the first 16 are kept and the full digest is zeroed.
    final byte[] digest = Bytes.digest("SHA-1", information().getBytes(StandardCharsets.US_ASCII));
    final byte[] seed = Bytes.slice(digest, 0, 16);
    Bytes.wipe(digest);
    return seed;
  }

  // MRZ check digit: weights 7, 3, 1; digits count as their value, A-Z as 10-35, anything else as 0.
  static String checkDigit(String field) {
    // Example: 690806 gives 6*7 + 9*3 + 0*1 + 8*7 + 0*3 + 6*1 = 131, so the check digit is 1. The
    // filler '<' counts as 0.
    int[] weights = new int[] {7, 3, 1};
    int sum = 0;
    for (int index = 0; index < field.length(); index++) {
      char value = field.charAt(index);
      int numeric = 0;
      if (value >= '0' && value <= '9') numeric = value - '0';
      else if (value >= 'A' && value <= 'Z') numeric = value - 'A' + 10;
      sum += numeric * weights[index % 3];
    }
    return Integer.toString(sum % 10);
  }

  private static boolean validDate(String date) {
    if (date == null || !date.matches("[0-9]{6}")) return false;
    int month = Integer.parseInt(date.substring(2, 4));
    int day = Integer.parseInt(date.substring(4, 6));
    return month >= 1 && month <= 12 && day >= 1 && day <= 31;
  }
}
