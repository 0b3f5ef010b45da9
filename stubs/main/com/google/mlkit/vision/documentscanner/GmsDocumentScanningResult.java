// Stand-in for ML Kit's document scanner: reads the scanner screen's answer back from its result
// intent. Listed in README.md.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

public final class GmsDocumentScanningResult {
    static final String EXTRA_PDF_URI = "pdfUri";
    static final String EXTRA_PAGE_COUNT = "pdfPageCount";

    private final Pdf pdf;

    private GmsDocumentScanningResult(Pdf pdf) {
        this.pdf = pdf;
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null) return null;
        String uri = data.getStringExtra(EXTRA_PDF_URI);
        return new GmsDocumentScanningResult(
                uri == null ? null : new Pdf(Uri.parse(uri), data.getIntExtra(EXTRA_PAGE_COUNT, 0)));
    }

    public Pdf getPdf() {
        return pdf;
    }

    public static final class Pdf {
        private final Uri uri;
        private final int pageCount;

        Pdf(Uri uri, int pageCount) {
            this.uri = uri;
            this.pageCount = pageCount;
        }

        public Uri getUri() {
            return uri;
        }

        public int getPageCount() {
            return pageCount;
        }
    }
}
