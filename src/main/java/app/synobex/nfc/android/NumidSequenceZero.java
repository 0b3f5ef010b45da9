/*
 * Writes the access key into the body of the opening relay request: MRZ keys as an access marker
 * plus a nested mrz object, CAN keys as a single can field.
 */
package app.synobex.nfc.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class NumidSequenceZero {
    private NumidSequenceZero() {}

    /**
     * Must run before the key is wiped, since the Strings are built from its current arrays and
     * would otherwise hold only NUL characters.
     */
    public static JSONObject put(JSONObject body, NfcProtocol.AccessKey key) throws JSONException {
        if (key.isMrz()) {
            return body
                    .put("access", "mrz")
                    .put("mrz", new JSONObject()
                            .put("documentNumber", new String(key.documentNumber()))
                            .put("birthDate", new String(key.birthDate()))
                            .put("expiryDate", new String(key.expiryDate())));
        }
        return body.put("can", new String(key.canDigits()));
    }
}
