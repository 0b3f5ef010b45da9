package com.elrania.mobile.share

import android.content.Context
import com.elrania.mobile.photosync.PhotoSyncStore
import com.elrania.mobile.vaultsync.VaultSyncStore

/**
 * Which folder an Android-shared document is filed into, plus the connection used to send it.
 *
 * The destination is a label kept in a preference.
 */
data class ShareCredentials(
  val apiUrl: String,
  val token: String,
  val destination: String,
) {
  companion object {
    /** Used when no destination has been stored. */
    const val DEFAULT_DESTINATION = "À classer par Albert"
    private const val PREFS = ""
    private const val KEY_DESTINATION = "destination"

    /**
     * Reuses the vault sync pairing, else the photo sync pairing; null when neither is set up.
     */
    fun of(context: Context): ShareCredentials? {
      val destination = destination(context)

      val vault = VaultSyncStore(context)
      if (vault.apiUrl.isNotEmpty() && vault.token.isNotEmpty()) {
        return ShareCredentials(vault.apiUrl, vault.token, destination)
      }
      val photos = PhotoSyncStore(context)
      if (photos.apiUrl.isNotEmpty() && photos.token.isNotEmpty()) {
        return ShareCredentials(photos.apiUrl, photos.token, destination)
      }
      return null
    }

    /** The stored destination, or [DEFAULT_DESTINATION]; it does not need a pairing. */
    fun destination(context: Context): String =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_DESTINATION, null)
        ?.takeIf { it.isNotBlank() }
        ?: DEFAULT_DESTINATION

    fun setDestination(context: Context, destination: String) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DESTINATION, destination).apply()
    }
  }
}
