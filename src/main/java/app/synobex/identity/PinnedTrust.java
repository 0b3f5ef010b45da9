package app.synobex.identity;

import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Which hosts this client talks to and which SPKI pins it accepts. A server
 * chain is accepted if any of its public keys matches a primary or backup pin.
 */
final class PinnedTrust {

    private PinnedTrust() {}

    /**
     * Exact lower-case names only; subdomains do not match.
     */
    static final Set<String> HOSTS = Collections.singleton("presence.example");

    static final Set<String> PRIMARY_PINS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
            "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
            "fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88=",
            "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=")));

    static final Set<String> BACKUP_PINS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=",
            "QXnt2YHvdHR3tJYmQIr0Paosp6t/nggsEGD4QJZ3Q0g=",
            "mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c=")));

    /** The only scheme, host and port we are willing to talk to, URL-shaped. */
    static boolean allows(URL url) {
        if (url == null || !"https".equalsIgnoreCase(url.getProtocol())
                || url.getHost() == null) {
            return false;
        }
        // Host names compare case-insensitively, so they are lower-cased before the set lookup.
        String host = url.getHost().toLowerCase(Locale.ROOT);
        // getPort is -1 when the URL names no port, which for https means 443.
        int port = url.getPort();
        return HOSTS.contains(host)
                && (port == -1 || port == 443)
                // userinfo is refused outright
                && url.getUserInfo() == null;
    }

    /**
     * True if any one key of the chain is pinned; an empty collection gives false. Primary and
     * backup pins count alike.
     */
    static boolean accepts(Collection<String> spkiPins) {
        for (String pin : spkiPins) {
            if (PRIMARY_PINS.contains(pin) || BACKUP_PINS.contains(pin)) {
                return true;
            }
        }
        return false;
    }

    /** SPKI pin of a certificate: base64 of sha256 over its DER public key. */
    static String pinOf(byte[] spki) {
        // A 32-byte digest encodes to 44 base64 characters ending in '=', the same form as the pin
        // sets.
        return Base64.getEncoder().encodeToString(Bytes.sha256(spki));
    }
}
