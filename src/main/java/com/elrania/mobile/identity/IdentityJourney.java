/*
 * Allows only one identity verification to run at a time and reduces its result to one of four
 * outcome strings. start checks the token, stores a new Pending holding the reply, and hands
 * control to a Launcher, whose Finished callback leads to finish. Both methods lock the same
 * journey, so the pending slot is set and cleared under one lock.
 */
package com.elrania.mobile.identity;

/** Runs at most one identity verification at a time and normalises its outcome. */
final class IdentityJourney {

    private Pending pending;

    synchronized void start(String sessionToken, String merchantName, Reply reply, Launcher launcher) {
        // The token must be exactly 43 letters, digits, underscores or hyphens, so a 42-character
        // token is rejected.
        if (sessionToken == null || !sessionToken.matches("[A-Za-z0-9_-]{43}")) {
            reply.reject("sessionToken is required");
            return;
        }
        if (pending != null) {
            reply.reject("a verification is already running");
            return;
        }
        // A new holder for each call lets finish compare by identity, so a second callback from
        // the same launch finds the slot already cleared.
        Pending current = new Pending(reply);
        pending = current;
        try {
            launcher.start(sessionToken, merchantName, outcome -> finish(current, outcome));
        } catch (RuntimeException failure) {
            // A launcher that throws still clears the slot, so the next start is not blocked.
            finish(current, "unavailable");
        }
    }

    private synchronized void finish(Pending current, String rawOutcome) {
        // Ignore completions for a verification that is no longer the running one.
        if (pending != current) return;
        pending = null;
        // For example, "timeout" or null is reported as "unavailable".
        String outcome = "completed".equals(rawOutcome)
            || "cancelled".equals(rawOutcome)
            || "refused".equals(rawOutcome)
            || "unavailable".equals(rawOutcome)
            ? rawOutcome
            : "unavailable";
        current.reply.resolve(outcome);
    }

    private static final class Pending {
        final Reply reply;

        Pending(Reply reply) {
            this.reply = reply;
        }
    }

    interface Reply {
        void resolve(String outcome);

        void reject(String message);
    }

    interface Launcher {
        void start(String token, String merchantName, Finished finished);
    }

    interface Finished {
        void finish(String outcome);
    }
}
