/*
 * Keeps the vault-sync settings and run bookkeeping as typed properties over one encrypted
 * preferences file. Each getter returns the stored value or a fixed default, and each setter
 * writes with apply(), which persists to disk asynchronously. All key names come from the private
 * companion object.
 */
package com.elrania.mobile.vaultsync

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Where the vault-sync settings live, encrypted at rest in EncryptedSharedPreferences.
 */
class VaultSyncStore(context: Context) {

    /**
     * Key names are encrypted with AES256_SIV, which is deterministic, so the same name always
     * maps to the same stored entry; values use AES256_GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "kydebox_vault_sync",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Returns an empty string when unset; the ?: "" covers getString's nullable return type.
     */
    var apiUrl: String
        get() = prefs.getString(KEY_API_URL, "") ?: ""
        set(v) = prefs.edit().putString(KEY_API_URL, v).apply()

    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    /**
     * Defaults to true when the key has never been written.
     */
    var wifiOnly: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY, true)
        set(v) = prefs.edit().putBoolean(KEY_WIFI_ONLY, v).apply()

    /** The master switch. Off by default. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_ENABLED, v).apply()

    var cursor: String
        get() = prefs.getString(KEY_CURSOR, "") ?: ""
        set(v) = prefs.edit().putString(KEY_CURSOR, v).apply()

    /** When the last pass ran. */
    var lastRunAt: String
        get() = prefs.getString(KEY_LAST_RUN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_LAST_RUN, v).apply()

    /**
     * Returns 0 when nothing has been stored yet.
     */
    var lastApplied: Int
        get() = prefs.getInt(KEY_LAST_APPLIED, 0)
        set(v) = prefs.edit().putInt(KEY_LAST_APPLIED, v).apply()

    var pendingDeletions: Int
        get() = prefs.getInt(KEY_PENDING_DELETIONS, 0)
        set(v) = prefs.edit().putInt(KEY_PENDING_DELETIONS, v).apply()

    /**
     * Defaults to false, so confirmation holds only after it is set explicitly.
     */
    var deletionConfirmed: Boolean
        get() = prefs.getBoolean(KEY_DELETION_CONFIRMED, false)
        set(v) = prefs.edit().putBoolean(KEY_DELETION_CONFIRMED, v).apply()

    /**
     * Removes every key, including the token, so all getters return their defaults afterwards.
     */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_API_URL = "api_url"
        const val KEY_TOKEN = "token"
        const val KEY_WIFI_ONLY = "wifi_only"
        const val KEY_ENABLED = "enabled"
        const val KEY_CURSOR = "cursor"
        const val KEY_LAST_RUN = "last_run_at"
        const val KEY_LAST_APPLIED = "last_applied"
        const val KEY_PENDING_DELETIONS = "pending_deletions"
        const val KEY_DELETION_CONFIRMED = "deletion_confirmed"
    }
}
