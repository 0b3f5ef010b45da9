/*
 * Serves two plugin calls over one permission. requestPermission answers at once when
 * READ_CONTACTS is already held; otherwise it asks through the alias and answers from
 * permissionResult. Both paths return the same granted/status object from access(). readAll checks
 * the permission, gathers every non-null lookup key from the contacts table, then fetches their
 * vCards in slices and joins the UTF-8 text into one result.
 */
package com.elrania.mobile.contactssync

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Reads all device contacts on demand as one vCard string, built from the
 * multi-vCard export of every contact's lookup key. The [CONTACTS] alias
 * guards READ_CONTACTS.
 */
@CapacitorPlugin(
    name = "ContactsSync",
    permissions = [
        Permission(alias = ContactsSyncPlugin.CONTACTS, strings = [Manifest.permission.READ_CONTACTS]),
    ],
)
class ContactsSyncPlugin : Plugin() {
    companion object {
        const val CONTACTS = "contacts"

        /** Lookup keys per multi-vCard request. */
        private const val LOOKUP_SLICE = 100
    }

    /**
     * Builds the reply shared by both permission paths: granted maps to authorized, anything else
     * to denied.
     */
    private fun access(): JSObject {
        val granted = hasContactsAccess()
        return JSObject().put("granted", granted).put("status", if (granted) "authorized" else "denied")
    }

    @PluginMethod
    fun requestPermission(call: PluginCall) {
        if (hasContactsAccess()) return call.resolve(access())
        // The string must name the @PermissionCallback method below, which Capacitor calls with
        // this same call once the user answers.
        requestPermissionForAlias(CONTACTS, call, "permissionResult")
    }

    @PermissionCallback
    private fun permissionResult(call: PluginCall) = call.resolve(access())

    private fun hasContactsAccess() =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    @PluginMethod
    fun readAll(call: PluginCall) {
        if (!hasContactsAccess()) return call.reject("contacts permission not granted")

        // Rows whose key is null are skipped. A null cursor leaves the list empty, so the call
        // resolves with an empty vcf and count 0.
        val lookups = ArrayList<String>()
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts.LOOKUP_KEY),
            null, null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.let(lookups::add)
        }

        val vcf = StringBuilder()
        try {
            // For example, 250 keys make three requests of 100, 100 and 50 keys.
            for (slice in lookups.chunked(LOOKUP_SLICE)) {
                // All keys of a slice go into one multi-vCard URI, joined by ':'.
                val uri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI,
                    Uri.encode(slice.joinToString(":")),
                )
                // A null descriptor skips its slice silently. Any exception in any slice rejects
                // the whole call and drops the text already read.
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                    afd.createInputStream().use { vcf.append(String(it.readBytes(), Charsets.UTF_8)) }
                }
            }
        } catch (e: Exception) {
            return call.reject("contacts read failed: ${e.message}")
        }

        // count is the number of lookup keys gathered, not the number of vCards in the text.
        call.resolve(
            JSObject()
                .put("vcf", vcf.toString())
                .put("count", lookups.size)
                .put("status", if (hasContactsAccess()) "authorized" else "denied"),
        )
    }
}
