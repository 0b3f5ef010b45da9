/*
 * Capacitor plugin that lets the web layer read the share destination along with its default and
 * store a new one, both through ShareCredentials.
 */
package com.elrania.mobile.share

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Exposes the share destination to the app: read it, with its default, and change it.
 */
@CapacitorPlugin(name = "ShareSettings")
class ShareSettingsPlugin : Plugin() {

  @PluginMethod
  fun getDestination(call: PluginCall) {
    // The response carries both values; destination equals default when no non-blank value is
    // stored.
    call.resolve(
      JSObject()
        .put("destination", ShareCredentials.destination(context))
        .put("default", ShareCredentials.DEFAULT_DESTINATION),
    )
  }

  @PluginMethod
  fun setDestination(call: PluginCall) {
    val destination = call.getString("destination").orEmpty()
    // Missing or blank input is rejected, so this path never stores a blank destination.
    if (destination.isBlank()) {
      call.reject("destination is required")
      return
    }
    ShareCredentials.setDestination(context, destination)
    call.resolve()
  }
}
