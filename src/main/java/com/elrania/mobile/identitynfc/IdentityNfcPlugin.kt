package com.elrania.mobile.identitynfc

import android.content.Intent
import android.net.Uri
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.elrania.mobile.R

/**
 * Opens the native reading Activity for a Synobex NFC capture link, once
 * [CaptureLink] accepts it and the device supports the reader.
 */
@CapacitorPlugin(name = "IdentityNfc")
class IdentityNfcPlugin : Plugin() {
    @PluginMethod
    fun open(call: PluginCall) {
        val url = call.getString("url")
        // A link that CaptureLink does not recognise is rejected before the device is checked.
        if (CaptureLink.capability(url) == null) {
            call.reject("not a Synobex NFC capture link")
            return
        }
        // Support comes from a boolean resource, not from a runtime NFC check.
        if (!context.resources.getBoolean(R.bool.identity_nfc_supported)) {
            call.reject("NFC reader unavailable on this Android version")
            return
        }
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(context, IdentityNfcActivity::class.java),
        )
        // This resolves once the Activity is launched. The read's outcome does not come back
        // through this call.
        call.resolve()
    }
}
