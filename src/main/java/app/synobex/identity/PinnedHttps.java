package app.synobex.identity;

import android.net.http.X509TrustManagerExtensions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS transport that trusts a server only if the platform accepts its chain
 * and the chain carries one of the compiled-in SPKI pins. Connect time, read
 * time and answer size are all bounded.
 */
final class PinnedHttps implements PresenceClient.Transport {

    /** Deadline handed to both socket timeouts. */
    private static final int TIMEOUT_MS = 30_000;

    /** Answer cap; a longer answer is refused. */
    private static final int MAX_ANSWER_BYTES = 64 * 1024;

    @Override
    public PresenceClient.Answer send(String method, URL url,
                                      Map<String, String> headers, byte[] body) throws IOException {
        // Only https to an allowed host on the default port, without userinfo.
        if (!PinnedTrust.allows(url)) {
            throw new IOException("host not allowed");
        }
        // The cast holds because allows admits only https URLs.
        var connection = (HttpsURLConnection) url.openConnection();
        try {
            // A fresh context per request, carrying this URL's host into the platform's host-aware
            // chain check.
            connection.setSSLSocketFactory(pinnedContext(url.getHost()).getSocketFactory());
            // A redirect could take the request to a host that was not checked.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            for (var header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Sends the body with a fixed Content-Length instead of buffering it; body.length
                // must match what is written.
                connection.setFixedLengthStreamingMode(body.length);
                try (var out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Statuses from 400 up are read from the error stream. That stream may be null, which
            // yields an empty body rather than an exception.
            var stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new PresenceClient.Answer(status, stream == null ? new byte[0] : bounded(stream));
        } finally {
            // Runs on every path, including a refused or oversized answer.
            connection.disconnect();
        }
    }

    /** Reads to end or cap; over the cap the answer is refused, not truncated. */
    private static byte[] bounded(InputStream stream) throws IOException {
        try (stream) {
            var out = new ByteArrayOutputStream();
            var chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                // Checked before writing, so the buffer never exceeds the cap: exactly 65,536
                // bytes pass, 65,537 are refused.
                if (out.size() + read > MAX_ANSWER_BYTES) {
                    throw new IOException("answer too large");
                }
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** A TLS context whose trust is the platform's trust manager plus the SPKI pins. */
    private static SSLContext pinnedContext(String host) throws IOException {
        try {
            var factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager platform = null;
            // If several X509 trust managers come back, the last one is used.
            for (var manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager trust) {
                    platform = trust;
                }
            }
            if (platform == null) {
                throw new IOException("no platform trust manager");
            }
            var context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new Pinning(platform, host)}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("tls unavailable", e);
        }
    }

    /**
     * Lets the platform validate the chain for the host, then requires one of
     * the validated chain's public keys to match a pin.
     */
    private static final class Pinning implements X509TrustManager {

        private final X509TrustManager platform;
        private final X509TrustManagerExtensions extensions;
        private final String host;

        Pinning(X509TrustManager platform, String host) {
            this.platform = platform;
            this.extensions = new X509TrustManagerExtensions(platform);
            this.host = host;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // The host-aware check returns the validated chain, which the pin walk iterates.
            var trusted = extensions.checkServerTrusted(chain, authType, host);
            var pins = new ArrayList<String>();
            for (var cert : trusted) {
                pins.add(PinnedTrust.pinOf(cert.getPublicKey().getEncoded()));
            }
            if (!PinnedTrust.accepts(pins)) {
                throw new CertificateException("no pinned key in the chain");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws
                CertificateException {
            // This trust manager only ever checks servers.
            throw new CertificateException("client certificates are not used");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }
}
