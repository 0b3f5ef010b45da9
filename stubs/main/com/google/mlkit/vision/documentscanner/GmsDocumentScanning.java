// Stand-in for ML Kit's document scanner: the client hands out the intent of the scanner screen,
// which is the device's part (a run answers it through ScannerScreen). Listed in README.md.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GmsDocumentScanning {
    static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";
    static final String EXTRA_PAGE_LIMIT = "pageLimit";
    static final String EXTRA_GALLERY = "galleryImportAllowed";

    private GmsDocumentScanning() {}

    public static Client getClient(GmsDocumentScannerOptions options) {
        return new Client(options);
    }

    public static final class Client {
        private final GmsDocumentScannerOptions options;

        Client(GmsDocumentScannerOptions options) {
            this.options = options;
        }

        public Task<IntentSender> getStartScanIntent(Activity activity) {
            Intent scan = new Intent(ACTION_SCAN)
                    .setPackage(activity.getPackageName())
                    .putExtra(EXTRA_PAGE_LIMIT, options.pageLimit)
                    .putExtra(EXTRA_GALLERY, options.galleryImportAllowed);
            return Tasks.forResult(
                    PendingIntent.getActivity(activity, 0, scan, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        }
    }
}
