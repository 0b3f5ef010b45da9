/*
 * Runs a Play Services document scan and returns the pages as one base64 PDF. load() registers the
 * result launcher with the activity, and scan() rejects with SCANNER_UNAVAILABLE while it is
 * absent. scan stores the call in pendingScan, asks the scanner client for a start intent and
 * launches it. The launcher callback later takes that call back out, reads the PDF through the
 * content resolver, and resolves or rejects it. pendingScan is the state both sides share: the
 * paths that end a scan shown here clear it, so the next scan can start.
 */
package com.elrania.mobile.documentscan

import android.app.Activity
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

/**
 * Native Android document scanning via Google Play Services ML Kit Document
 * Scanner. The scanned pages come back as one PDF, returned base64-encoded
 * together with its page count.
 */
@CapacitorPlugin(name = "DocumentScan")
class DocumentScanPlugin : Plugin() {
    companion object {
        private const val DEFAULT_PAGE_LIMIT = 20
    }

    // Only one scan runs at a time, so a single pending call is enough.
    private var pendingScan: PluginCall? = null
    /**
     * Null until load() sets it; the same launcher then serves every scan.
     */
    private var launcher: ActivityResultLauncher<IntentSenderRequest>? = null

    override fun load() {
        launcher = activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
        ) { result ->
            val call = pendingScan ?: return@registerForActivityResult
            pendingScan = null
            if (result.resultCode != Activity.RESULT_OK) {
                call.reject("CANCELLED")
                return@registerForActivityResult
            }
            val document = GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pdf
            if (document == null) {
                call.reject("NO_RESULT")
                return@registerForActivityResult
            }
            // An exception while opening or reading the URI becomes null, so it ends in
            // READ_FAILED just like a missing stream.
            val pdfBytes = try {
                context.contentResolver.openInputStream(document.uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                null
            }
            if (pdfBytes == null) {
                call.reject("READ_FAILED")
                return@registerForActivityResult
            }
            call.resolve(
                JSObject()
                    .put("pdfBase64", Base64.encodeToString(pdfBytes, Base64.NO_WRAP))
                    .put("pageCount", document.pageCount),
            )
        }
    }

    @PluginMethod
    fun scan(call: PluginCall) {
        if (pendingScan != null) return call.reject("SCAN_IN_PROGRESS")
        val launch = launcher ?: return call.reject("SCANNER_UNAVAILABLE")
        // When the caller passes no pageLimit, the scan allows 20 pages.
        val pageLimit = call.getInt("pageLimit") ?: DEFAULT_PAGE_LIMIT
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(pageLimit)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        // Taken before the scanner intent is asked for, so a scan sent meanwhile is rejected.
        pendingScan = call
        GmsDocumentScanning.getClient(options).getStartScanIntent(activity)
            .addOnSuccessListener { intentSender ->
                call.setKeepAlive(true)
                try {
                    launch.launch(IntentSenderRequest.Builder(intentSender).build())
                } catch (e: Exception) {
                    // A failed launch releases the slot so that another scan can run.
                    pendingScan = null
                    call.reject(e.message ?: "SCAN_LAUNCH_FAILED")
                }
            }
            .addOnFailureListener { e ->
                pendingScan = null
                call.reject(e.message ?: "SCANNER_UNAVAILABLE")
            }
    }
}
