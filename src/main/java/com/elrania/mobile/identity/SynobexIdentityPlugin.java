/*
 * Exposes start to the web layer, which runs a verification through the Synobex SDK. The call's
 * sessionToken and merchantName go to a shared IdentityJourney. An anonymous Reply passes the
 * journey's outcome or rejection back to the PluginCall, and a Launcher lambda starts the SDK and
 * passes its result to the Finished callback.
 */
package com.elrania.mobile.identity;

import android.app.Activity;
import android.os.Build;

import app.synobex.identity.SynobexIdentity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Launches the Synobex identity SDK. Resolves with outcome "unavailable" when there
 * is no activity or the device runs below Android 8.
 */
@CapacitorPlugin(name = "SynobexIdentity")
public final class SynobexIdentityPlugin extends Plugin {
    /**
     * Because the field is static, the one-at-a-time rule covers every instance of this plugin.
     */
    private static final IdentityJourney JOURNEY = new IdentityJourney();

    @PluginMethod
    public void start(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null || Build.VERSION.SDK_INT < 26) {
            resolve(call, "unavailable");
            return;
        }
        String token = call.getString("sessionToken");
        String merchant = call.getString("merchantName", "Numid");
        // The token check also runs on the UI thread, so a bad token rejects the call later rather
        // than inside this method.
        activity.runOnUiThread(() ->
            JOURNEY.start(
                token,
                merchant,
                new IdentityJourney.Reply() {
                    @Override
                    public void resolve(String outcome) {
                        SynobexIdentityPlugin.resolve(call, outcome);
                    }

                    @Override
                    public void reject(String message) {
                        call.reject(message);
                    }
                },
                (t, m, done) ->
                    SynobexIdentity.start(
                        t,
                        activity,
                        m,
                        result -> done.finish(result == null ? "unavailable" : result.name().toLowerCase(Locale.ROOT))))
        );
    }

    /**
     * Wraps the outcome as {"outcome": value}, for both the early result and the journey's reply.
     */
    private static void resolve(PluginCall call, String outcome) {
        JSObject result = new JSObject();
        result.put("outcome", outcome);
        call.resolve(result);
    }
}
