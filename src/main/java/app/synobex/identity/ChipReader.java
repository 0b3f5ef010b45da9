/*
 * Reads a travel-document chip over an APDU transport and packages the result. `open` first tries
 * PACE, using the profile chosen from the card-access file. It falls back to BAC only for MRZ
 * access, after PACE is unavailable or failed with `ACCESS_DENIED` or `UNSUPPORTED_CHIP`. `read`
 * then uses that secure-messaging session to fetch the SOD, DG1 and DG2 files, fetches DG14 and
 * DG15 when present, and optionally sends a challenge for active authentication. Each file read is
 * a SELECT followed by chunked READ BINARY calls through a `Channel`. The `Channel` is either the
 * raw transport or the protected one, and the session is always closed when `read` ends.
 */
package app.synobex.identity;

import app.synobex.identity.ChipException.Kind;
import app.synobex.identity.Pace.Profile;

import java.io.ByteArrayOutputStream;

final class ChipReader {
    static final int CARD_ACCESS = 0x011c;
    static final int DG1 = 0x0101;
    static final int DG2 = 0x0102;
    static final int DG14 = 0x010e;
    static final int DG15 = 0x010f;
    static final int SOD = 0x011d;
    /**
     * This is the largest chunk length requested in one READ BINARY call.
     */
    private static final int BLOCK_SIZE = 192;
    private static final byte[] MASTER_FILE = {0x3f, 0x00};
    private static final byte[] APPLICATION = {
            (byte) 0xa0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01
    };

    /**
     * Requires the challenge to be either null or exactly 8 bytes. All file reads share one
     * session.
     */
    Reading read(
            ChipAccess access,
            byte[] activeAuthenticationChallenge,
            Apdu.Transport transport,
            Pace.Keys updatedKeys) throws ChipException {
        if (activeAuthenticationChallenge != null && activeAuthenticationChallenge.length != 8) {
            throw new ChipException(Kind.MALFORMED);
        }
        Opened session = open(access, transport, updatedKeys);
        SecureMessaging messaging = session.messaging;
        // Every file command in `read` is wrapped and unwrapped by the session opened above.
        Channel channel = command -> protectedSend(transport, messaging, command, false);
        byte[] sod = null;
        byte[] dg1 = null;
        byte[] dg2 = null;
        byte[] dg14 = null;
        byte[] dg15 = null;
        byte[] activeAuthentication = null;
        try {
            // SOD, DG1 and DG2 are mandatory, so any failure on them aborts the read. Each call
            // passes a tag and a maximum that bound the announced length.
            sod = readFile(SOD, 0x77, 0x40000, channel);
            dg1 = readFile(DG1, 0x61, 0x2000, channel);
            dg2 = readFile(DG2, 0x75, 0x200000, channel);
            dg14 = readOptional(DG14, 0x6e, 0x10000, channel);
            dg15 = readOptional(DG15, 0x6f, 0x2000, channel);
            // The challenge is sent only if DG15 was found. The command asks for an extended Le so
            // that a long signature fits.
            if (activeAuthenticationChallenge != null && dg15 != null) {
                activeAuthentication = protectedSend(
                        transport,
                        messaging,
                        Apdu.Command.of(0x88, 0, 0, activeAuthenticationChallenge, 256),
                        true).data;
                // An empty signature is rejected rather than recorded as null.
                if (activeAuthentication.length == 0) {
                    throw new ChipException(Kind.MALFORMED);
                }
            }
            return new Reading(session.label, sod, dg1, dg2, dg14, dg15, activeAuthentication);
        } catch (ChipException failure) {
            Bytes.wipe(sod);
            Bytes.wipe(dg1);
            Bytes.wipe(dg2);
            Bytes.wipe(dg14);
            Bytes.wipe(dg15);
            Bytes.wipe(activeAuthentication);
            throw failure;
        } finally {
            messaging.close();
        }
    }

    /**
     * Returns a secured session together with its label, either "pace-" plus the access label or
     * "bac".
     */
    private Opened open(
            ChipAccess access, Apdu.Transport transport, Pace.Keys updatedKeys) throws ChipException {
        // Commands sent before secure messaging still pass `Apdu.check` before transmission.
        Channel raw = command -> {
            Apdu.check(command);
            return transport.transmit(command);
        };
        Profile profile = null;
        // PACE is attempted only when the master file can be selected and the card-access file
        // reads. Any failure there leaves `profile` null and skips to the BAC path.
        if (raw.send(Apdu.Command.of(0xa4, 0, 0x0c, MASTER_FILE)).succeeded()) {
            byte[] card;
            try {
                card = readFile(CARD_ACCESS, 0x31, 0x4000, raw);
            } catch (ChipException noMetadata) {
                card = null;
            }
            if (card != null) {
                profile = Profile.select(card);
            }
        }
        if (profile != null) {
            try {
                SecureMessaging paceMessaging =
                        Pace.establish(profile, access, command -> raw.send(command), updatedKeys);
                try {
                    if (!protectedSend(
                            transport,
                            paceMessaging,
                            Apdu.Command.of(0xa4, 4, 0x0c, APPLICATION),
                            false).succeeded()) {
                        throw new ChipException(Kind.UNSUPPORTED_CHIP);
                    }
                } catch (ChipException failure) {
                    paceMessaging.close();
                    throw failure;
                }
                return new Opened(paceMessaging, "pace-" + access.label());
            } catch (ChipException failure) {
                // Non-MRZ access has no fallback, so its error is rethrown; other kinds of error
                // are rethrown even for MRZ access.
                if (!access.isMrz()
                        || (failure.kind != Kind.ACCESS_DENIED && failure.kind != Kind.UNSUPPORTED_CHIP)) {
                    throw failure;
                }
            }
        }
        // This point is reached when PACE was skipped or failed in a way that allows BAC, which
        // only MRZ access can perform.
        if (!access.isMrz()) {
            throw new ChipException(Kind.UNSUPPORTED_CHIP);
        }
        if (!raw.send(Apdu.Command.of(0xa4, 4, 0x0c, APPLICATION)).succeeded()) {
            throw new ChipException(Kind.UNSUPPORTED_CHIP);
        }
        SecureMessaging bacMessaging = Bac.authenticate(access, command -> raw.send(command));
        return new Opened(bacMessaging, "bac");
    }

    /**
     * Checks both the plain and the wrapped command. Setting `extendedLe` forces Ne to 65536 after
     * wrapping.
     */
    private static Apdu.Response protectedSend(
            Apdu.Transport transport,
            SecureMessaging messaging,
            Apdu.Command command,
            boolean extendedLe) throws ChipException {
        Apdu.check(command);
        Apdu.Command protectedCommand = messaging.protect(command);
        if (extendedLe) {
            protectedCommand.ne = 65536;
        }
        Apdu.check(protectedCommand);
        Apdu.Response raw = transport.transmit(protectedCommand);
        // A response with an empty body is reported as a secure-messaging failure without being
        // passed to `unprotect`.
        if (raw.data.length == 0) {
            throw new ChipException(Kind.SECURE_MESSAGING);
        }
        return messaging.unprotect(raw);
    }

    /**
     * Only `FILE_UNAVAILABLE` turns into null; every other failure, such as a malformed length,
     * still propagates.
     */
    private byte[] readOptional(int file, int tag, int maximum, Channel channel) throws ChipException {
        try {
            return readFile(file, tag, maximum, channel);
        } catch (ChipException unavailable) {
            if (unavailable.kind == Kind.FILE_UNAVAILABLE) {
                return null;
            }
            throw unavailable;
        }
    }

    /**
     * Selects the file by its two-byte identifier, so 0x011d is sent as {0x01, 0x1d}. It reads the
     * first 8 bytes and passes them, with `tag` and `maximum`, to `Tlv.announcedLength`, taking
     * the result as the file's total size. It then reads the rest at increasing offsets.
     */
    private byte[] readFile(int file, int tag, int maximum, Channel channel) throws ChipException {
        if (!channel.send(Apdu.Command.of(0xa4, 2, 0x0c, new byte[] {
                (byte) (file >> 8), (byte) file
        })).succeeded()) {
            throw new ChipException(Kind.FILE_UNAVAILABLE);
        }
        byte[] first = readBinary(0, 8, channel);
        int total = Tlv.announcedLength(first, tag, maximum);
        ByteArrayOutputStream content = new ByteArrayOutputStream(total);
        // The first response may be longer than the whole file; anything past `total` is
        // discarded.
        content.write(first, 0, Math.min(first.length, total));
        Bytes.wipe(first);
        // Short blocks are accepted and the loop continues from the new size. For example, a total
        // of 500 is read as 8 bytes, then 192 at offset 8, 192 at 200 and 108 at 392.
        while (content.size() < total) {
            int request = Math.min(BLOCK_SIZE, total - content.size());
            byte[] block = readBinary(content.size(), request, channel);
            // An empty block would make the loop repeat forever, and an oversized block would
            // overrun `total`; both are rejected.
            if (block.length == 0 || block.length > request) {
                throw new ChipException(Kind.MALFORMED);
            }
            content.write(block, 0, block.length);
            Bytes.wipe(block);
        }
        return content.toByteArray();
    }

    private byte[] readBinary(int offset, int length, Channel channel) throws ChipException {
        Apdu.Response response;
        // Offsets up to 0x7fff fit in P1 and P2, so 0x1234 is sent as P1 0x12 and P2 0x34.
        if (offset <= 0x7fff) {
            response = channel.send(Apdu.Command.of(0xb0, offset >> 8, offset & 0xff, null, length));
        } else {
            // Offsets beyond 15 bits go in an offset data object of READ BINARY with odd INS
            byte[] offsetValue = offset > 0xffff
                    ? new byte[] {(byte) (offset >> 16), (byte) (offset >> 8), (byte) offset}
                    : new byte[] {(byte) (offset >> 8), (byte) offset};
            response = channel.send(Apdu.Command.of(
                    0xb1,
                    0,
                    0,
                    Tlv.encode(0x54, offsetValue),
                    (length < 0x80 ? 2 : 3) + length));
        }
        if (!response.succeeded()) {
            throw new ChipException(Kind.FILE_UNAVAILABLE);
        }
        // Odd-INS responses are unwrapped from their 0x53 object. A value longer than the
        // requested length is rejected.
        if (offset > 0x7fff) {
            Tlv.Reader reader = new Tlv.Reader(response.data);
            Tlv object = reader.expect(0x53);
            reader.finish();
            if (object.valueLength() > length) {
                throw new ChipException(Kind.MALFORMED);
            }
            return reader.value(object);
        }
        return response.data;
    }

    /**
     * Lets `readFile` run unchanged over the raw transport or over secure messaging.
     */
    private interface Channel {
        Apdu.Response send(Apdu.Command command) throws ChipException;
    }

    /**
     * Couples the open session with the label that ends up in `Reading.access`.
     */
    private static final class Opened {
        final SecureMessaging messaging;
        final String label;

        Opened(SecureMessaging messaging, String label) {
            this.messaging = messaging;
            this.label = label;
        }
    }

    /**
     * Holds the raw file contents. DG14, DG15 and the signature are null when the chip did not
     * supply them.
     */
    static final class Reading {
        final String access;
        final byte[] sod;
        final byte[] dg1;
        final byte[] dg2;
        final byte[] dg14;
        final byte[] dg15;
        final byte[] activeAuthenticationSignature;

        Reading(
                String access,
                byte[] sod,
                byte[] dg1,
                byte[] dg2,
                byte[] dg14,
                byte[] dg15,
                byte[] activeAuthenticationSignature) {
            this.access = access;
            this.sod = sod;
            this.dg1 = dg1;
            this.dg2 = dg2;
            this.dg14 = dg14;
            this.dg15 = dg15;
            this.activeAuthenticationSignature = activeAuthenticationSignature;
        }

        /**
         * Builds a JSON document in which each file is Base64-encoded and absent optional values
         * appear as JSON null. The output reflects the current array contents, so it must be built
         * before `wipe`.
         */
        byte[] evidence() {
            return Bytes.utf8(
                    "{\"schema\":\"kyckyde.presence-chip.v1\",\"access\":\"" + access
                    + "\",\"sod\":\"" + Bytes.base64(sod) + "\",\"dg1\":\"" + Bytes.base64(dg1)
                    + "\",\"dg2\":\"" + Bytes.base64(dg2) + "\",\"dg14\":" + quoted(dg14)
                    + ",\"dg15\":" + quoted(dg15)
                    + ",\"activeAuthenticationSignature\":"
                    + quoted(activeAuthenticationSignature) + '}');
        }

        /**
         * Clears every array held, including the ones shared with the JSON built by `evidence`;
         * null fields are passed straight to `Bytes.wipe`.
         */
        void wipe() {
            Bytes.wipe(sod);
            Bytes.wipe(dg1);
            Bytes.wipe(dg2);
            Bytes.wipe(dg14);
            Bytes.wipe(dg15);
            Bytes.wipe(activeAuthenticationSignature);
        }

        private static String quoted(byte[] value) {
            return value == null ? "null" : '"' + Bytes.base64(value) + '"';
        }
    }
}
