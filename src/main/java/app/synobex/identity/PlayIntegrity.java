package app.synobex.identity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.util.concurrent.TimeUnit;

/**
 * Requests a Play Integrity standard token bound to a request hash. The Cloud
 * project number is read from the application's manifest meta-data; without
 * it the request fails.
 */
final class PlayIntegrity {

    /** Manifest meta-data key carrying the Cloud project number. */
    static final String CLOUD_PROJECT_NUMBER = "app.synobex.identity.CLOUD_PROJECT_NUMBER";

    /**
     * Applies to each of the two waits, so one call can block up to 40 seconds.
     */
    private static final long TIMEOUT_SECONDS = 20;

    private PlayIntegrity() {}

    /** Play's token, bound to {@code requestHash}; blocks, so run off the main thread. */
    static String token(Context context, String requestHash) throws Exception {
        // Read first, so a missing project number fails before any Play call.
        long project = cloudProjectNumber(context);
        var manager = IntegrityManagerFactory.createStandard(context);
        // Tasks.await throws on timeout or task failure, and token passes that on to its caller.
        var provider = Tasks.await(
                manager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(project)
                        .build()),
                TIMEOUT_SECONDS,
                TimeUnit.SECONDS);
        return Tasks.await(
                provider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(requestHash)
                        .build()),
                TIMEOUT_SECONDS,
                TimeUnit.SECONDS)
                .token();
    }

    private static long cloudProjectNumber(Context context) throws PackageManager.NameNotFoundException {
        Bundle metadata = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData;
        Object value = metadata == null ? null : metadata.get(CLOUD_PROJECT_NUMBER);
        // Manifest meta-data numbers arrive boxed. The string branch accepts only 1 to 20 digits,
        // for a number given as text.
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value instanceof String text && text.matches("[0-9]{1,20}")) {
            return Long.parseLong(text);
        }
        throw new IllegalStateException("missing " + CLOUD_PROJECT_NUMBER);
    }
}
