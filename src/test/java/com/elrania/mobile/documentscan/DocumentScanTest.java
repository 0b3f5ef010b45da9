/*
 * Drives the DocumentScan plugin's scan call against the scanner screen the host opens, and ends
 * it three ways: by answering with a two-page PDF, by backing out, or by returning no data. Each
 * test checks the page limit passed to the screen and the result or error the call ends with,
 * while a scan is still open any further scan is refused.
 */
package com.elrania.mobile.documentscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.google.mlkit.vision.documentscanner.ScannerScreen;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

/** A document scanned to PDF. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScanTest {
    /**
     * A minimal two-page PDF, kept as ISO-8859-1 bytes so the bytes that come back through Base64
     * can be compared exactly.
     */
    private static final byte[] TWO_PAGES = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n%%EOF\n")
            .getBytes(StandardCharsets.ISO_8859_1);

    private static void awaitScanner(Host host) throws InterruptedException {
        // Polls up to 500 times, calling host.idle() and sleeping 10 ms each round, so it gives up
        // after about five seconds if the scanner never opens.
        for (int i = 0; i < 500 && ScannerScreen.open(host.activity) == null; i++) {
            host.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aScanResolvesWithThePdfAndItsPageCount() throws Exception {
        Host host = Host.start();
        // scannerStaysOpen keeps the scanner screen open until the test answers it; without it the
        // scan ends as CANCELLED, as the last test shows.
        host.scannerStaysOpen = true;
        String scan = host.send("DocumentScan", "scan", "{\"pageLimit\":3}");
        // A second scan sent straight after, before the scanner screen opens, is refused too.
        JSONObject early = host.await(host.send("DocumentScan", "scan", "{}"), 3000);
        // await gives null if no answer arrives within 3000 ms, and the null check turns that into
        // a failed comparison instead of an exception.
        assertEquals("SCAN_IN_PROGRESS", early == null ? null : early.getJSONObject("error").getString("message"));
        awaitScanner(host);
        assertEquals(3, ScannerScreen.pageLimit(ScannerScreen.open(host.activity)));
        assertEquals("SCAN_IN_PROGRESS", host.call("DocumentScan", "scan", "{}").getJSONObject("error").getString("message"));
        ScannerScreen.answer(host.activity, TWO_PAGES);
        // The first scan resolves only once the screen has been answered.
        JSONObject data = host.await(scan).getJSONObject("data");
        assertEquals(2, data.getInt("pageCount"));
        assertArrayEquals(TWO_PAGES, Base64.decode(data.getString("pdfBase64"), Base64.DEFAULT));
    }

    @Test
    public void withoutAPageLimitTheScannerAllowsTwenty() throws Exception {
        Host host = Host.start();
        host.scannerStaysOpen = true;
        host.send("DocumentScan", "scan", "{}");
        awaitScanner(host);
        assertEquals(20, ScannerScreen.pageLimit(ScannerScreen.open(host.activity)));
    }

    @Test
    public void aScanBackedOutOfOrWithoutAPdfIsRejected() throws Exception {
        Host host = Host.start();
        assertEquals("CANCELLED", host.call("DocumentScan", "scan", "{}").getJSONObject("error").getString("message"));
        host.scannerStaysOpen = true;
        String scan = host.send("DocumentScan", "scan", "{}");
        awaitScanner(host);
        // Returns OK with a null data intent, which the plugin reports as NO_RESULT rather than
        // CANCELLED.
        shadowOf(host.activity).receiveResult(ScannerScreen.open(host.activity).intent, Activity.RESULT_OK, null);
        assertEquals("NO_RESULT", host.await(scan).getJSONObject("error").getString("message"));
    }
}
