/*
 * Builds the evidence upload in two steps. manifest writes JSON by hand in a fixed field order,
 * recording session ids, a nonce digest, step timings and the SHA-256 and length of the selfie and
 * optional chip bytes. body frames a 4-byte manifest length, the manifest, the selfie and the chip
 * bytes. The caller signs the manifest's digest, so the exact bytes passed to body must be the
 * ones returned by manifest.
 */
package app.synobex.identity;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The evidence bundle: a framed body — manifest length, manifest, selfie,
 * then, when present, the chip evidence.
 */
final class PresenceEvidence {

    /**
     * 1 << 20 is 1,048,576 bytes; the flow checks the selfie against it before building.
     */
    static final int SELFIE_MAX_BYTES = 1 << 20;
    /**
     * 1,310,720 is 1280 × 1024 bytes, checked by the flow before capture.
     */
    static final int CHIP_MAX_BYTES = 1310720;

    static final String SCHEMA = "synobex.presence-evidence.v1";
    static final String SOURCE = "android_camera_2d";
    /**
     * Sent by the client as the upload's Content-Type header.
     */
    static final String CONTENT_TYPE = "application/vnd.synobex.presence-evidence.v1";

    /** Per-step timing, aligned with the served steps order. */
    static final class StepTiming {
        final String step;
        final int startMs;
        final int endMs;

        StepTiming(String step, int startMs, int endMs) {
            this.step = step;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    /** The selfie capture with its metadata. */
    static final class Selfie {
        final byte[] jpeg;
        final int width;
        final int height;
        final int capturedAtMs;

        Selfie(byte[] jpeg, int width, int height, int capturedAtMs) {
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            this.capturedAtMs = capturedAtMs;
        }
    }

    private PresenceEvidence() {}

    /**
     * Serializes the manifest with a fixed field order, since its digest is
     * signed over these exact bytes. Peak, blink and depth facts are always
     * written as zeroes with an "insufficient" depth status.
     */
    static byte[] manifest(
            String sessionId,
            String challengeId,
            String nonce,
            List<StepTiming> steps,
            int durationMs,
            Selfie selfie,
            byte[] chipEvidence
    ) {
        StringBuilder m = new StringBuilder();
        m.append("{\"schema\":\"").append(SCHEMA).append('"');
        m.append(",\"sessionId\":\"").append(sessionId).append('"');
        m.append(",\"challengeId\":\"").append(challengeId).append('"');
        // Only the hex SHA-256 of the nonce's UTF-8 bytes is written, never the nonce itself.
        m.append(",\"nonceSha256\":\"")
                .append(Bytes.hexOf(Bytes.sha256(Bytes.utf8(nonce)))).append('"');
        m.append(",\"source\":\"").append(SOURCE).append('"');
        m.append(",\"durationMs\":").append(durationMs);
        m.append(",\"steps\":[");
        // A comma precedes every element but the first, so an empty list yields "steps":[].
        for (int i = 0; i < steps.size(); i++) {
            StepTiming s = steps.get(i);
            if (i > 0) m.append(',');
            m.append("{\"step\":\"").append(s.step).append('"');
            m.append(",\"startMs\":").append(s.startMs);
            m.append(",\"endMs\":").append(s.endMs);
            m.append(",\"peakYawDegrees\":0,\"peakPitchDegrees\":0,\"peakBlink\":0");
            m.append(",\"depth\":{\"status\":\"insufficient\",\"reliefMm\":0,"
                    + "\"validFraction\":0,\"medianDistanceMm\":0}");
            m.append('}');
        }
        m.append(']');
        // The digest and length cover the same JPEG bytes that body frames after the manifest.
        m.append(",\"selfie\":{\"format\":\"jpeg\",\"sha256\":\"")
                .append(Bytes.hexOf(Bytes.sha256(selfie.jpeg))).append('"');
        m.append(",\"bytes\":").append(selfie.jpeg.length);
        m.append(",\"width\":").append(selfie.width);
        m.append(",\"height\":").append(selfie.height);
        m.append(",\"capturedAtMs\":").append(selfie.capturedAtMs);
        // No depth frames are ever sent.
        m.append("},\"depthFrames\":null");
        // Without chip evidence the chip object is left out entirely, not written as null.
        if (chipEvidence != null) {
            m.append(",\"chip\":{\"schema\":\"kyckyde.presence-chip.v1\",\"sha256\":\"")
                    .append(Bytes.hexOf(Bytes.sha256(chipEvidence))).append('"');
            m.append(",\"bytes\":").append(chipEvidence.length);
            m.append('}');
        }
        m.append('}');
        return Bytes.utf8(m.toString());
    }

    /** The framed bundle body: length ‖ manifest ‖ selfie ‖ chip. */
    static byte[] body(byte[] manifest, byte[] selfieJpeg, byte[] chipEvidence) {
        // Capacity is exact: a 300-byte manifest, a 50,000-byte selfie and no chip give 4 + 300 +
        // 50,000 = 50,304 bytes, so array() returns the whole buffer with no unused tail.
        ByteBuffer buffer = ByteBuffer.allocate(
                4 + manifest.length + selfieJpeg.length
                        + (chipEvidence == null ? 0 : chipEvidence.length)
        );
        // ByteBuffer writes the int big-endian by default; the prefix covers only the manifest,
        // whose bytes fields give the selfie's and chip's lengths.
        buffer.putInt(manifest.length).put(manifest).put(selfieJpeg);
        if (chipEvidence != null) buffer.put(chipEvidence);
        return buffer.array();
    }
}
