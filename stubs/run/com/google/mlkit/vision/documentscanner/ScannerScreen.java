// Stand-in for ML Kit's scanner screen, the device's part of a scan: a run answers the screen
// that DocumentScan opened with a PDF of its choosing (its pages counted here) or backs out.
// Listed in README.md.
package com.google.mlkit.vision.documentscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowActivity;

public final class ScannerScreen {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private ScannerScreen() {}

    /** The scanner screen the activity opened and that is still waiting, or null. */
    public static ShadowActivity.IntentForResult open(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        return started != null && GmsDocumentScanning.ACTION_SCAN.equals(started.intent.getAction()) ? started : null;
    }

    /** The page limit the scanner was opened with. */
    public static int pageLimit(ShadowActivity.IntentForResult screen) {
        return screen.intent.getIntExtra(GmsDocumentScanning.EXTRA_PAGE_LIMIT, 0);
    }

    /** Answers the open scanner screen with {@code pdf}, or backs out of it when pdf is null. */
    public static void answer(Activity activity, byte[] pdf) throws IOException {
        ShadowActivity.IntentForResult screen = open(activity);
        if (screen == null) return;
        shadowOf(activity).getNextStartedActivityForResult();
        if (pdf == null) {
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        File file = File.createTempFile("scan", ".pdf", activity.getCacheDir());
        Files.write(file.toPath(), pdf);
        int pages = 0;
        for (Matcher page = PAGE.matcher(new String(pdf, StandardCharsets.ISO_8859_1)); page.find(); ) pages++;
        Intent result = new Intent()
                .putExtra(GmsDocumentScanningResult.EXTRA_PDF_URI, Uri.fromFile(file).toString())
                .putExtra(GmsDocumentScanningResult.EXTRA_PAGE_COUNT, pages);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, result);
    }
}
