/*
 * Each property reads or writes its own preference key on every access, with nothing cached in
 * memory, so values outlive the process and every get sees the last set. Setters use the core-ktx
 * edit block, which applies its change asynchronously by default. Unset keys fall back to
 * defaults: empty strings, wifiOnly true, enabled false, and 0 for cursors and pending.
 */
package com.elrania.mobile.photosync

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted persistence for the configured upload endpoint and token, plus the
 * resume cursor. The token is kept in encrypted storage, not plain
 * SharedPreferences.
 */
internal class PhotoSyncStore(context: Context) {

  /**
   * Keys are encrypted with deterministic AES256-SIV so the same key name always maps to the same
   * stored entry; values use AES256-GCM.
   */
  private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
    context,
    "kydebox_photo_sync",
    MasterKey.Builder(context)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
  )

  var apiUrl: String
    get() = prefs.getString(KEY_API_URL, "") ?: ""
    set(value) = prefs.edit { putString(KEY_API_URL, value) }

  /**
   * An empty string means no token is stored.
   */
  var token: String
    get() = prefs.getString(KEY_TOKEN, "") ?: ""
    set(value) = prefs.edit { putString(KEY_TOKEN, value) }

  var wifiOnly: Boolean
    get() = prefs.getBoolean(KEY_WIFI_ONLY, true)
    set(value) = prefs.edit { putBoolean(KEY_WIFI_ONLY, value) }

  var enabled: Boolean
    get() = prefs.getBoolean(KEY_ENABLED, false)
    set(value) = prefs.edit { putBoolean(KEY_ENABLED, value) }

  /** Resume cursor, epoch seconds. */
  var cursor: Long
    get() = prefs.getLong(KEY_CURSOR, 0L)
    set(value) = prefs.edit { putLong(KEY_CURSOR, value) }

  /** Secondary resume cursor: the id of the last item reached. */
  var cursorId: Long
    get() = prefs.getLong("cursor_id", 0L)
    set(value) = prefs.edit { putLong("cursor_id", value) }

  var pending: Int
    get() = prefs.getInt(KEY_PENDING, 0)
    set(value) = prefs.edit { putInt(KEY_PENDING, value) }

  var lastRunAt: String
    get() = prefs.getString(KEY_LAST_RUN, "") ?: ""
    set(value) = prefs.edit { putString(KEY_LAST_RUN, value) }

  /**
   * Removes every stored entry, including cursor_id, so enabled then reads false and wifiOnly
   * reads true.
   */
  fun clear() {
    prefs.edit { clear() }
  }

  /**
   * The cursor_id key is written as a literal in its property and is not listed here.
   */
  private companion object {
    const val KEY_API_URL = "api_url"
    const val KEY_TOKEN = "token"
    const val KEY_WIFI_ONLY = "wifi_only"
    const val KEY_ENABLED = "enabled"
    const val KEY_CURSOR = "cursor"
    const val KEY_PENDING = "pending"
    const val KEY_LAST_RUN = "last_run_at"
  }
}
