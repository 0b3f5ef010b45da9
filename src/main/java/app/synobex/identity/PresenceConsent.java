package app.synobex.identity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consent screen rendered from the served document: the document is
 * pinned by SHA-256 and version, and the merchant label falls back to a
 * generic actor label when it is unsuitable.
 */
final class PresenceConsent {

    static final String VERSION = "identity-verification-v3";
    static final String DIGEST =
            "80e552dd057aa75913488dc197c93b9e9881f231301170b5dd02739a39927df7";

    static final String MERCHANT_PLACEHOLDER = "{entreprise}";
    static final String GENERIC_MERCHANT = "l’entreprise qui demande cette vérification";

    /** One rendered consent body. */
    static final class Notice {
        final String title;
        final String intro;
        /** {title, text} pairs, in document order. */
        final List<String[]> sections;
        /** {id, text} pairs: the two independent boxes, in document order. */
        final List<String[]> boxes;
        final String refusal;

        Notice(String title, String intro, List<String[]> sections,
               List<String[]> boxes, String refusal) {
            this.title = title;
            this.intro = intro;
            this.sections = sections;
            this.boxes = boxes;
            this.refusal = refusal;
        }
    }

    private PresenceConsent() {}

    /**
     * Renders the notice when the served document is exactly the version this
     * client was built against; anything else — a newer document, an altered
     * byte, an unreadable body — yields null.
     */
    static Notice notice(byte[] documentBytes, String merchantLabel) {
        // The raw bytes are pinned before parsing, so any changed byte, even whitespace, yields
        // null. DIGEST must change together with the served document, and it is compared
        // case-sensitively against Bytes.hexOf output.
        if (!DIGEST.equals(Bytes.hexOf(Bytes.sha256(documentBytes)))) return null;
        try {
            JSONObject document = new JSONObject(new String(documentBytes, StandardCharsets.UTF_8));
            if (!VERSION.equals(document.getString("version"))) return null;
            String label = merchantLabel(merchantLabel);

            List<String[]> sections = new ArrayList<>();
            JSONArray sectionArray = document.getJSONArray("sections");
            for (int i = 0; i < sectionArray.length(); i++) {
                JSONObject section = sectionArray.getJSONObject(i);
                sections.add(new String[]{
                        section.getString("title"),
                        withMerchant(section.getString("text"), label)
                });
            }
            List<String[]> boxes = new ArrayList<>();
            JSONArray boxArray = document.getJSONArray("boxes");
            for (int i = 0; i < boxArray.length(); i++) {
                JSONObject box = boxArray.getJSONObject(i);
                // Box texts do not go through withMerchant; only section texts get the label.
                boxes.add(new String[]{box.getString("id"), box.getString("text")});
            }
            // Two independent opt-ins, never a single "I agree".
            if (boxes.size() != 2
                    || !"chipReading".equals(boxes.get(0)[0])
                    || !"faceAnalysis".equals(boxes.get(1)[0])) {
                return null;
            }
            return new Notice(
                    document.getString("title"),
                    document.getString("intro"),
                    sections,
                    boxes,
                    document.getString("refusal")
            );
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * The host-provided actor label is shown only when non-empty, at most 80
     * chars, and free of line/paragraph separators, controls and format
     * characters; the generic wording is the default.
     */
    static String merchantLabel(String raw) {
        String label = raw == null ? "" : raw.trim();
        // The length is counted after trimming and in UTF-16 chars. A label of 80 characters
        // outside the BMP therefore fails.
        if (label.isEmpty() || label.length() > 80) return GENERIC_MERCHANT;
        // Walks by code point, so a surrogate pair is classified as one character.
        for (int i = 0; i < label.length(); ) {
            int code = Character.codePointAt(label, i);
            int type = Character.getType(code);
            if (type == Character.CONTROL
                    || type == Character.FORMAT
                    || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR) {
                return GENERIC_MERCHANT;
            }
            i += Character.charCount(code);
        }
        return label;
    }

    /** Substitutes the merchant placeholder, re-capitalising a leading article. */
    static String withMerchant(String text, String label) {
        String out = text.replace(MERCHANT_PLACEHOLDER, label);
        // Capitalise the generic actor label where it starts a sentence.
        out = out.replace(". l’entreprise", ". L’entreprise");
        // "l’entreprise qui…" becomes "L’entreprise qui…". This applies equally when a host label
        // itself starts with these words.
        if (out.startsWith("l’entreprise")) out = "L" + out.substring(1);
        return out;
    }
}
