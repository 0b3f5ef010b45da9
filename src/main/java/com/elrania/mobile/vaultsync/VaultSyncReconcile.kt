package com.elrania.mobile.vaultsync

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * A conflict keeps both copies and is never resolved by guessing.
 */
object VaultSyncReconcile {

    /** Lower-case hex SHA-256, or null when the file cannot be read. */
    fun hash(file: File): String? = try {
        // Any failure, including a missing file or a directory, yields null.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // 32 digest bytes give 64 hex characters. A byte of -1 formats as "ff".
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
        null
    }

    /**
     * True when the local file exists and its contents differ from the last
     * known hash, i.e. it has been changed locally and not yet uploaded.
     */
    fun locallyChanged(file: File, knownHash: String?): Boolean {
        // A missing file is never a local change, so a download may create it.
        if (!file.exists()) return false
        // Without a recorded hash there is no way to prove the file is the
        // server's own bytes, so it is never overwritten.
        if (knownHash == null) return true
        // An unreadable file hashes to null, which never equals a known hash, so it counts as
        // changed and is kept.
        return hash(file) != knownHash
    }

    /** Keep both copies. Returns whether the rename to a free conflict name succeeded. */
    fun preserve(file: File): Boolean {
        // Directories keep their whole name, e.g. "a.b" becomes "a.b (conflit)".
        val ext = if (file.isDirectory || file.extension.isEmpty()) "" else ".${file.extension}"
        val base = if (file.isDirectory) file.name else file.nameWithoutExtension

        var index = 1
        while (true) {
            // "report.pdf" becomes "report (conflit).pdf", then "report (conflit 2).pdf", and so
            // on.
            val name = if (index == 1) "$base (conflit)$ext" else "$base (conflit $index)$ext"
            val target = File(file.parentFile, name)
            // Only the first free name is tried. If that rename fails, false is returned with no
            // further attempt.
            if (!target.exists()) return file.renameTo(target)
            index++
        }
    }
}
