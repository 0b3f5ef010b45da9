/*
 * Carries a `Kind` that callers branch on; the message is simply that kind's name.
 */
package app.synobex.identity;

final class ChipException extends Exception {
    final Kind kind;

    ChipException(Kind kind) {
        super(kind.name());
        this.kind = kind;
    }

    enum Kind {
        ACCESS_DENIED,
        UNSUPPORTED_CHIP,
        MALFORMED,
        SECURE_MESSAGING,
        FILE_UNAVAILABLE,
        FORBIDDEN_COMMAND,
        TRANSPORT
    }
}
