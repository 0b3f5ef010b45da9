/*
 * Uploads camera-roll images added since a saved position to a server folder, one pass per worker
 * run. doWork reads settings and the cursor from PhotoSyncStore, lists newer images with
 * newPhotos, and passes them in order to upload. upload chains three server calls: put-begin, a
 * PUT of the bytes, then put-commit. Every API call goes through post, which turns a thrown
 * exception into code 0, so upload can tell a network failure (RETRY) from a refusal (REFUSED).
 * After the loop, the cursor, pending count and run time are written back, and a RETRY stops the
 * loop and asks WorkManager to run the worker again.
 */
package com.elrania.mobile.photosync

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.security.MessageDigest
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One periodic pass of the camera-roll upload: every image added after the stored cursor, in
 * (date added, id) order, is deposited into [FOLDER] through `/api/drive/sync` (`put-begin`,
 * a PUT of the bytes to the returned upload URL, then `put-commit`).
 */
class PhotoSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * One client is shared by post and by the direct PUT in upload.
     */
    private val http = OkHttpClient()
    private val json = "application/json; charset=utf-8".toMediaType()
    private val octet = "application/octet-stream".toMediaType()

    private class Photo(val id: Long, val name: String, val date: Long)

    private enum class Outcome { SENT, RETRY, REFUSED }

    private data class Answer(val code: Int, val body: JSONObject?)

    override suspend fun doWork(): Result {
        val store = PhotoSyncStore(applicationContext)
        if (!store.enabled || store.apiUrl.isEmpty() || store.token.isEmpty()) return Result.success()

        /**
         * Each photo's outcome is recorded in order, so the cursor written back afterwards comes
         * from what PhotoSyncProgress kept, not simply from the last photo listed.
         */
        val progress = PhotoSyncProgress(store.cursor, store.cursorId)
        val photos = newPhotos(progress.date, progress.id)
        var pending = photos.size
        var retry = false
        /**
         * The folder is created only when there is something to upload; the answer to mkdir is not
         * checked.
         */
        if (photos.isNotEmpty()) post(store, JSONObject().put("action", "mkdir").put("path", FOLDER))
        for (photo in photos) {
            val outcome = upload(store, photo)
            progress.record(photo.date, photo.id, outcome == Outcome.SENT)
            if (outcome == Outcome.SENT) pending--
            // The network is down: the rest waits for the retried run.
            if (outcome == Outcome.RETRY) {
                retry = true
                break
            }
        }
        store.cursor = progress.date
        store.cursorId = progress.id
        /**
         * Counts the photos listed but not sent. With five listed, two sent and the third
         * answering RETRY, pending is 3, because refused and untried photos both stay in the
         * count.
         */
        store.pending = pending
        store.lastRunAt = Instant.now().toString()
        return if (retry) Result.retry() else Result.success()
    }

    /** Images after (date, id), oldest first. */
    private fun newPhotos(date: Long, id: Long): List<Photo> {
        val column = MediaStore.Images.Media.DATE_ADDED
        val photos = ArrayList<Photo>()
        // The (date, id) comparison and the matching sort let photos added in the same second be
        // split across runs. With the cursor at (100, 7), the rows (100, 9) and (101, 1) come
        // back, but (100, 7) does not.
        applicationContext.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, column),
            "$column > ? OR ($column = ? AND ${MediaStore.Images.Media._ID} > ?)",
            arrayOf(date.toString(), date.toString(), id.toString()),
            "$column ASC, ${MediaStore.Images.Media._ID} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val photoId = cursor.getLong(0)
                // A row with no display name is given a name built from its id.
                photos += Photo(photoId, cursor.getString(1) ?: "photo-$photoId.jpg", cursor.getLong(2))
            }
        }
        return photos
    }

    private fun upload(store: PhotoSyncStore, photo: Photo): Outcome {
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.id)
        // A photo that cannot be opened or read is refused rather than retried.
        val bytes = try {
            applicationContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } ?: return Outcome.REFUSED

        val begin = post(store, JSONObject().put("action", "put-begin").put("path", "$FOLDER/${photo.name}"))
        if (begin.code == 0) return Outcome.RETRY
        val uploadUrl = begin.body?.optString("uploadUrl").orEmpty()
        val fileId = begin.body?.optString("fileId").orEmpty()
        // A non-2xx answer, or one missing uploadUrl or fileId, refuses this photo.
        if (begin.code !in 200..299 || uploadUrl.isEmpty() || fileId.isEmpty()) return Outcome.REFUSED

        try {
            // The bytes go straight to the returned URL without the Authorization header. A failed
            // status refuses the photo, and a thrown exception retries it.
            http.newCall(Request.Builder().url(uploadUrl).put(bytes.toRequestBody(octet)).build()).execute().use {
                if (!it.isSuccessful) return Outcome.REFUSED
            }
        } catch (e: Exception) {
            return Outcome.RETRY
        }

        // Lowercase hex SHA-256 of the uploaded bytes, sent with their length so the commit
        // describes exactly what was PUT.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val commit = post(
            store,
            JSONObject().put("action", "put-commit").put("fileId", fileId).put("bytes", bytes.size).put("contentHash", hash),
        )
        if (commit.code == 0) return Outcome.RETRY
        return if (commit.code in 200..299) Outcome.SENT else Outcome.REFUSED
    }

    /**
     * The base URL's trailing slashes are trimmed, so a base with or without a final slash gets a
     * single "/api/drive/sync".
     */
    private fun post(store: PhotoSyncStore, body: JSONObject): Answer {
        val request = Request.Builder()
            .url("${store.apiUrl.trimEnd('/')}/api/drive/sync")
            .header("Authorization", "Bearer ${store.token}")
            .post(body.toString().toRequestBody(json))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // An empty or non-JSON body yields a null body, while the status code is still
                // returned.
                Answer(response.code, runCatching { if (raw.isEmpty()) null else JSONObject(raw) }.getOrNull())
            }
        } catch (e: Exception) {
            // Code 0: the request threw, so the run is retried.
            Answer(0, null)
        }
    }

    private companion object {
        /** The vault folder the camera roll is deposited into. */
        const val FOLDER = "Photos"
    }
}
