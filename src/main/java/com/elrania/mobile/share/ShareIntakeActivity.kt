/*
 * Receives ACTION_SEND or ACTION_SEND_MULTIPLE shares, copies each shared stream into a cache
 * subfolder, and queues a single ShareUploadWorker job that waits for a network connection.
 * onCreate runs the whole flow and finishes the activity on every path. The work request carries
 * "name\npath" handles to the cached copies, not the shared Uris. Nothing is copied or queued
 * unless ShareCredentials finds a pairing.
 */
package com.elrania.mobile.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File

/**
 * A document shared from another app: stage every attachment to private storage, enqueue
 * one upload, and finish.
 *
 * It has no UI apart from short toasts.
 */
class ShareIntakeActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val streams = incoming(intent)
    if (streams.isEmpty()) {
      finish()
      return
    }

    // The pairing check comes before staging, so no files are copied when nothing could be sent.
    if (ShareCredentials.of(this) == null) {
      // No sync pairing yet: point the person at Numid.
      toast("Ouvrez Numid une fois pour connecter ce téléphone.")
      // Opens this app's own launcher activity; if the package has no launch intent, nothing is
      // started.
      packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
      finish()
      return
    }

    // Failed streams are dropped one by one, so if one of three attachments can't be read, the
    // other two still upload.
    val staged = streams.mapNotNull { stage(it) }
    if (staged.isEmpty()) {
      toast("Ce document n'a pas pu être lu.")
      finish()
      return
    }

    // One request carries every staged handle under INPUT_FILES, and the CONNECTED constraint
    // holds it until a network is available.
    WorkManager.getInstance(this).enqueue(
      OneTimeWorkRequest.Builder(ShareUploadWorker::class.java)
        .setInputData(Data.Builder().putStringArray(ShareUploadWorker.INPUT_FILES, staged.toTypedArray()).build())
        .setConstraints(
          Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
        )
        .build(),
    )
    toast(if (staged.size == 1) "Envoi vers votre coffre…" else "Envoi de ${staged.size} documents vers votre coffre…")
    finish()
  }

  private fun incoming(intent: Intent?): List<Uri> {
    if (intent == null) return emptyList()
    return when (intent.action) {
      Intent.ACTION_SEND -> listOfNotNull(parcelable(intent, Intent.EXTRA_STREAM))
      Intent.ACTION_SEND_MULTIPLE -> parcelableList(intent, Intent.EXTRA_STREAM)
      else -> emptyList()
    }
  }

  /** Copies the shared stream to cache and returns a "name\npath" handle, or null on failure. */
  private fun stage(uri: Uri): String? = try {
    val name = displayName(uri)
    val inbox = File(cacheDir, STAGING).apply { mkdirs() }
    val target = File.createTempFile("share", ".part", inbox)
    // copied stays null only when the resolver returns no stream; a stream with no bytes yields 0
    // and is caught by the length check below.
    val copied = contentResolver.openInputStream(uri)?.use { input ->
      target.outputStream().use { input.copyTo(it) }
    }
    // Unopenable or empty copies are deleted so no empty .part file stays in the staging folder.
    if (copied == null || target.length() == 0L) {
      target.delete()
      null
    } else {
      "$name\n${target.absolutePath}"
    }
  } catch (_: Exception) {
    // Any exception while naming or copying skips just this attachment instead of ending the
    // activity.
    null
  }

  private fun displayName(uri: Uri): String {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
      val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
      // Returns the provider's display name early when the column exists and is non-blank;
      // otherwise it falls through to the Uri's last path segment.
      if (column >= 0 && cursor.moveToFirst()) cursor.getString(column)?.takeIf { it.isNotBlank() }?.let { return it.sanitized() }
    }
    return uri.lastPathSegment?.sanitized() ?: "document"
  }

  /**
   * For example, " a/b.pdf " becomes "a-b.pdf", and a name that is empty after trimming becomes
   * "document".
   */
  private fun String.sanitized(): String =
    replace('/', '-').replace('\\', '-').trim().ifEmpty { "document" }

  /**
   * The typed getParcelableExtra exists from API 33; older versions use the deprecated untyped
   * form.
   */
  private fun parcelable(intent: Intent, key: String): Uri? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(key, Uri::class.java)
    } else {
      @Suppress("DEPRECATION") intent.getParcelableExtra(key)
    }

  /**
   * Same version split for the multi-item list; a missing extra gives an empty list.
   */
  private fun parcelableList(intent: Intent, key: String): List<Uri> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableArrayListExtra(key, Uri::class.java).orEmpty()
    } else {
      @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(key).orEmpty()
    }

  private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

  companion object {
    // Cache subfolder that holds staged copies until upload.
    const val STAGING = "share-intake"
  }
}
