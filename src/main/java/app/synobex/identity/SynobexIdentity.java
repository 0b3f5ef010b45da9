/*
 * Starts a presence check by storing its token, merchant name and callback under a random id and
 * launching IdentityActivity with that id. The activity then takes the entry back with take, which
 * removes it, so each stored request is claimed by one activity.
 */
package app.synobex.identity;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Starts an identity presence check. */
public final class SynobexIdentity {

    /** How a check ended. */
    public enum Outcome {
        COMPLETED,

        CANCELLED,

        REFUSED,

        UNAVAILABLE
    }

    public interface Callback {
        /** Delivered once per check. */
        void onFinished(Outcome outcome);
    }

    /**
     * Shared between start and the activity, hence guarded by synchronizing on the map itself.
     */
    private static final Map<String, Pending> PENDING = new HashMap<>();

    private SynobexIdentity() {}

    /**
     * @param sessionToken from the merchant, per check
     * @param merchantName shown on the consent screen
     */
    public static void start(
            String sessionToken, Activity activity, String merchantName, Callback callback) {
        // A random UUID, so each request gets its own key.
        String request = UUID.randomUUID().toString();
        synchronized (PENDING) {
            PENDING.put(request, new Pending(sessionToken, merchantName, callback));
        }
        Intent intent = new Intent(activity, IdentityActivity.class);
        intent.putExtra(IdentityActivity.EXTRA_REQUEST, request);
        activity.startActivity(intent);
    }

    /**
     * Removes as it returns, so a second take with the same id gets null; a null id also gives
     * null.
     */
    static Pending take(String request) {
        synchronized (PENDING) {
            return request == null ? null : PENDING.remove(request);
        }
    }

    static final class Pending {
        final String sessionToken;
        final String merchantName;
        final Callback callback;

        Pending(String sessionToken, String merchantName, Callback callback) {
            this.sessionToken = sessionToken;
            this.merchantName = merchantName;
            this.callback = callback;
        }
    }
}
