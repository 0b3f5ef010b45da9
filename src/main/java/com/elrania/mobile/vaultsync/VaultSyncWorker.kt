package com.elrania.mobile.vaultsync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One pass of the two-way mirror: pulls the vault's changes into [VaultSyncFolder] with
 * [VaultSyncDownload], then pushes local changes with [VaultSyncUpload].
 *
 * The pull uses the push protocol: `POST /api/drive/sync` with `{"action":"pull","cursor":…}`
 * answers a page `{entries, cursor, hasMore, resyncRequired}`; each entry carries `path`,
 * `deleted`, `size`, `validator`, `contentHash` and the `downloadUrl` its bytes are read from.
 */
class VaultSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    private val http = OkHttpClient()
    private val json = "application/json; charset=utf-8".toMediaType()

    private data class Remote(
        val path: String,
        val deleted: Boolean,
        val size: Long,
        val validator: String,
        val hash: String,
        val downloadUrl: String,
    )

    override suspend fun doWork(): Result {
        val store = VaultSyncStore(applicationContext)
        // Stopped or never configured: nothing to do, and nothing to retry.
        if (!store.enabled || store.apiUrl.isEmpty() || store.token.isEmpty()) return Result.success()

        val root = VaultSyncFolder.root(applicationContext).apply { mkdirs() }
        val state = VaultSyncState(applicationContext)
        val pulled = VaultSyncDownload.run(
            initialCursor = store.cursor,
            maxPages = MAX_PAGES,
            fetch = { cursor -> fetch(store, cursor) },
            apply = { apply(root, state, it) },
            save = state::save,
            commitCursor = { store.cursor = it },
            reset = {
                state.clear()
                state.save()
            },
            cancelled = { isStopped },
        )
        if (!isStopped) VaultSyncUpload(store, state, http).push(root)

        store.lastApplied = pulled.applied
        store.lastRunAt = Instant.now().toString()
        return if (pulled.complete) Result.success() else Result.retry()
    }

    private fun fetch(store: VaultSyncStore, cursor: String?): VaultSyncDownload.Page<Remote>? {
        val request = Request.Builder()
            .url("${store.apiUrl}/api/drive/sync")
            .header("Authorization", "Bearer ${store.token}")
            .post(JSONObject().put("action", "pull").put("cursor", cursor.orEmpty()).toString().toRequestBody(json))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val page = JSONObject(response.body?.string().orEmpty())
                val entries = page.optJSONArray("entries")
                VaultSyncDownload.Page(
                    entries = (0 until (entries?.length() ?: 0)).map { i ->
                        val entry = entries!!.getJSONObject(i)
                        Remote(
                            path = entry.getString("path"),
                            deleted = entry.optBoolean("deleted"),
                            size = entry.optLong("size"),
                            validator = entry.optString("validator"),
                            hash = entry.optString("contentHash"),
                            downloadUrl = entry.optString("downloadUrl"),
                        )
                    },
                    cursor = page.optString("cursor").ifEmpty { null },
                    hasMore = page.optBoolean("hasMore"),
                    resyncRequired = page.optBoolean("resyncRequired"),
                )
            }
        } catch (e: Exception) {
            // Network failure or a malformed page: the cursor stays, the next run asks again.
            null
        }
    }

    private fun apply(root: File, state: VaultSyncState, remote: Remote): Boolean {
        val file = File(root, remote.path)
        // A path that would leave the mirror folder is never written.
        if (!file.canonicalPath.startsWith(root.canonicalPath + File.separator)) return false
        val known = state.get(remote.path)

        if (remote.deleted) {
            // A locally changed copy stays, and the next push sends it back as a new file.
            if (!VaultSyncReconcile.locallyChanged(file, known?.hash)) file.delete()
            state.forget(remote.path)
            return true
        }
        if (known?.validator == remote.validator && file.isFile) return true
        // Already the server's bytes (a resync, or a file pushed from here): only remember it.
        if (file.isFile && VaultSyncReconcile.hash(file) == remote.hash) {
            state.remember(remote.path, file.length(), file.lastModified(), remote.validator, remote.hash)
            return true
        }
        if (VaultSyncReconcile.locallyChanged(file, known?.hash) && !VaultSyncReconcile.preserve(file)) return false

        file.parentFile?.mkdirs()
        val part = File(file.path + VaultSyncFolder.PART_SUFFIX)
        try {
            http.newCall(Request.Builder().url(remote.downloadUrl).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return false
                part.outputStream().use { body.byteStream().copyTo(it) }
            }
            // Bytes that do not match the announced hash are not put in place.
            if (VaultSyncReconcile.hash(part) != remote.hash || !part.renameTo(file)) {
                part.delete()
                return false
            }
        } catch (e: Exception) {
            part.delete()
            return false
        }
        state.remember(remote.path, file.length(), file.lastModified(), remote.validator, remote.hash)
        return true
    }

    private companion object {
        /** Pages pulled per run; the rest is pulled by the next run. */
        const val MAX_PAGES = 20
    }
}
