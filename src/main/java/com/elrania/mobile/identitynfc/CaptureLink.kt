package com.elrania.mobile.identitynfc

import app.synobex.nfc.android.NfcProtocol
import java.net.URI

/** Parses nfc-capture scan links. */
object CaptureLink {
    const val HOST = "capture.example"
    const val PATH = "/nfc-capture"

    /** The capability iff [link] is an nfc-capture link, else null. */
    fun capability(link: String?): String? {
        if (link == null) return null
        return try {
            // Any exception from NfcProtocol.capability or from URI parsing yields null.
            val capability = NfcProtocol.capability(link)
            // Only the raw path of the trimmed link is compared, so percent-encoded variants of it
            // do not match.
            if (URI(link.trim()).rawPath != PATH) null else capability
        } catch (e: Exception) {
            null
        }
    }

    /** The video link for [capability]. */
    fun videoLink(capability: String): String = NfcProtocol.videoLink(capability)
}
