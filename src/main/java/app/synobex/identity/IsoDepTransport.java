/*
 * Sends APDU commands to an IsoDep chip and parses the replies; the constructor connects, transmit
 * sends, and close releases the tag.
 */
package app.synobex.identity;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/** The phone's side of NFC: APDUs in, their answers out. No trust decisions live here. */
final class IsoDepTransport implements Apdu.Transport {
    /**
     * Per-exchange timeout of five seconds, set right after connecting.
     */
    private static final int TIMEOUT_MS = 5000;

    private final IsoDep tag;

    IsoDepTransport(IsoDep tag) throws IOException {
        this.tag = tag;
        tag.connect();
        tag.setTimeout(TIMEOUT_MS);
    }

    @Override
    public Apdu.Response transmit(Apdu.Command command) throws ChipException {
        Apdu.check(command);
        // Extended-length commands are refused before sending when the tag cannot carry them.
        if (command.isExtended() && !tag.isExtendedLengthApduSupported()) {
            throw new ChipException(ChipException.Kind.UNSUPPORTED_CHIP);
        }
        try {
            // A lost connection becomes a TRANSPORT error.
            return Apdu.Response.parse(tag.transceive(command.encoded()));
        } catch (IOException gone) {
            throw new ChipException(ChipException.Kind.TRANSPORT);
        }
    }

    void close() {
        try {
            tag.close();
        } catch (IOException ignored) {
        }
    }
}
