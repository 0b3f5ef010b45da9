package com.elrania.mobile.share

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Deposits the staged shared files through `/api/drive/sync`: `put-begin`,
 * then a PUT of the bytes to the returned upload URL, then `put-commit`.
 */
class ShareUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    private val http = OkHttpClient()
    private val json = "application/json; charset=utf-8".toMediaType()
    private val octet = "application/octet-stream".toMediaType()

    override suspend fun doWork(): Result {
        val staged = inputData.getStringArray(INPUT_FILES)
            .orEmpty()
            .mapNotNull { line ->
                // Each entry is "<suggested name>\n<staged path>"; malformed
                // entries and missing files are skipped.
                val split = line.indexOf('\n')
                // Rejects both a missing newline (-1) and an empty suggested name (newline at
                // index 0).
                if (split <= 0) return@mapNotNull null
                val file = File(line.substring(split + 1))
                if (!file.isFile) null else line.substring(0, split) to file
            }
        // Nothing is posted and no notification is shown when no staged file remains.
        if (staged.isEmpty()) return Result.success()

        val credentials = ShareCredentials.of(applicationContext)
            ?: return giveUp(staged, "Ce téléphone n'est plus connecté au coffre.")

        // The result of mkdir is not checked.
        post(credentials, JSONObject().put("action", "mkdir").put("path", credentials.destination))

        var deposited = 0
        for ((name, file) in staged) {
            when (upload(credentials, name, file)) {
                Outcome.SENT -> {
                    deposited += 1
                    // Deleting after a commit keeps a retried run from uploading this file twice.
                    file.delete()
                }
                // Files already sent were deleted above, so a retried run drops them at the isFile
                // check and resends only the rest.
                Outcome.RETRY -> return Result.retry()
                Outcome.REFUSED -> file.delete()
            }
        }
        notify(
            when (deposited) {
                0 -> "Aucun document n'a pu être déposé."
                1 -> "Déposé dans votre coffre. Albert s'en occupe."
                else -> "$deposited documents déposés. Albert s'en occupe."
            },
        )
        return Result.success()
    }

    /**
     * Uploads one file. SENT means it is committed server-side; RETRY means the
     * network failed and another attempt is worthwhile; REFUSED means the server
     * answered no, or the file could not be hashed, and the file is dropped.
     */
    private fun upload(credentials: ShareCredentials, name: String, file: File): Outcome {
        val begin = post(
            credentials,
            JSONObject()
                .put("action", "put-begin")
                .put("path", "${credentials.destination}/$name"),
        )
        // Code 0 is the marker post returns when the request threw, not an HTTP status.
        if (begin.code == 0) return Outcome.RETRY
        val uploadUrl = begin.body?.optString("uploadUrl").orEmpty()
        val fileId = begin.body?.optString("fileId").orEmpty()
        // Any non-2xx answer, or a 2xx missing either field, is final: the file is dropped rather
        // than retried.
        if (begin.code !in 200..299 || uploadUrl.isEmpty() || fileId.isEmpty()) {
            return Outcome.REFUSED
        }

        // Hashing happens before the PUT so that an unreadable file is refused without sending any
        // bytes.
        val hash = sha256(file) ?: return Outcome.REFUSED

        // The upload URL is PUT directly, without the bearer header.
        try {
            http.newCall(
                Request.Builder()
                    .url(uploadUrl)
                    .put(file.asRequestBody(octet))
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) return Outcome.REFUSED
            }
        } catch (e: Exception) {
            // Any exception here, including a failure reading the file while streaming it, is
            // treated as transient.
            return Outcome.RETRY
        }

        val commit = post(
            credentials,
            JSONObject()
                .put("action", "put-commit")
                .put("fileId", fileId)
                .put("bytes", file.length())
                .put("contentHash", hash),
        )
        if (commit.code == 0) return Outcome.RETRY
        return if (commit.code in 200..299) Outcome.SENT else Outcome.REFUSED
    }

    private fun giveUp(staged: List<Pair<String, File>>, reason: String): Result {
        // Without credentials a later run could not succeed either, so the staged copies are
        // removed now.
        staged.forEach { (_, file) -> file.delete() }
        notify(reason)
        // Reported as success so the work is not retried.
        return Result.success()
    }

    private enum class Outcome { SENT, RETRY, REFUSED }

    private data class Answer(val code: Int, val body: JSONObject?)

    private fun post(credentials: ShareCredentials, body: JSONObject): Answer {
        val request = Request.Builder()
            .url("${credentials.apiUrl}/api/drive/sync")
            .header("Authorization", "Bearer ${credentials.token}")
            .post(body.toString().toRequestBody(json))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                Answer(
                    code = response.code,
                    // An empty or non-JSON body leaves only the status code.
                    body = runCatching { if (raw.isEmpty()) null else JSONObject(raw) }.getOrNull(),
                )
            }
        } catch (e: Exception) {
            // Treated as a transient failure so the caller asks to be retried.
            Answer(code = 0, body = null)
        }
    }

    /** Hex SHA-256 of the file, read in chunks; null if it cannot be read. */
    private fun sha256(file: File): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // 32 digest bytes become 64 lowercase hex characters, two per byte.
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }

    private fun notify(message: String) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created on every call; repeating it with the same id is harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Dépôts", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("Numid")
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Notifications may be denied; the deposit itself already happened.
        }
    }

    companion object {
        /** Worker input: each entry is "<suggested name>\n<staged path>". */
        const val INPUT_FILES = "files"
        /**
         * A fixed id means each new notice replaces the previous one.
         */
        const val NOTIFICATION_ID = 4310
        const val CHANNEL = "kydebox_share"
        /**
         * 64 KiB, or 65536 bytes per read.
         */
        const val BUFFER = 64 * 1024
    }
}
