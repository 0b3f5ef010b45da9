package com.elrania.mobile.vaultsync

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Per-path record of what this device has synced: size, mtime, the server's validator and an
 * optional hash. Kept as JSON in app-private internal storage.
 */
class VaultSyncState(context: Context) {

    /**
     * filesDir is app-private internal storage, so the state survives restarts but is removed with
     * the app's data.
     */
    private val file = File(context.filesDir, "vault_sync_state.json")
    /**
     * Changes made by remember, forget and clear stay in memory only until save() is called.
     */
    private val entries = mutableMapOf<String, Known>()

    init {
        load()
    }

    data class Known(
        val size: Long,
        val mtime: Long,
        /** The validator the server sent for this file. */
        val validator: String,
        /** Content hash, or null when none was recorded. */
        val hash: String? = null,
    )

    fun get(path: String): Known? = entries[path]

    /**
     * Returns a copy, so callers can forget paths while iterating over it.
     */
    fun paths(): Set<String> = entries.keys.toSet()

    fun remember(path: String, size: Long, mtime: Long, validator: String, hash: String? = null) {
        entries[path] = Known(size, mtime, validator, hash)
    }

    fun forget(path: String) {
        entries.remove(path)
    }

    fun clear() = entries.clear()

    private fun load() {
        // With no file yet, the state starts with no known paths.
        if (!file.exists()) return
        try {
            val text = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            val it = root.keys()
            while (it.hasNext()) {
                val rel = it.next()
                // An entry whose value is not a JSON object is skipped instead of failing the
                // whole load.
                val o = root.optJSONObject(rel) ?: continue
                // Missing fields load as 0 or an empty string, and an absent or empty hash becomes
                // null.
                entries[rel] = Known(
                    size = o.optLong("size"),
                    mtime = o.optLong("mtime"),
                    validator = o.optString("validator"),
                    hash = o.optString("hash").ifEmpty { null },
                )
            }
        } catch (e: Exception) {
            // A damaged state file is dropped as a whole, including anything parsed before the
            // point of failure.
            entries.clear()
        }
    }

    /**
     * Written through AtomicFile (write-to-temp-then-rename), so a failed write leaves the previous
     * file in place.
     */
    fun save(): Boolean {
        val root = JSONObject()
        for ((rel, k) in entries) {
            // A null hash leaves the "hash" key out, and load reads that back as null.
            root.put(
                rel,
                JSONObject()
                    .put("size", k.size)
                    .put("mtime", k.mtime)
                    .put("validator", k.validator)
                    .put("hash", k.hash),
            )
        }
        val af = AtomicFile(file)
        var out: FileOutputStream? = null
        return try {
            out = af.startWrite()
            out.write(root.toString().toByteArray(Charsets.UTF_8))
            af.finishWrite(out)
            true
        } catch (e: Exception) {
            // finishWrite was not reached, so failWrite keeps the old file intact.
            af.failWrite(out)
            false
        }
    }
}
