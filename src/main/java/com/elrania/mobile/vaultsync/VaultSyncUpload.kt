package com.elrania.mobile.vaultsync

import java.io.File
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Pousse les modifications locales du dossier synchronisé vers le coffre, via le protocole
 * `/api/drive/sync`.
 *
 * Tout ce qui n'a jamais été synchronisé (ou modifié) est envoyé. Les suppressions massives ne sont
 * reflétées au coffre qu'après confirmation de l'utilisateur. Tout envoi est accompagné du
 * `baseValidator` issu du push précédent, ce qui déclenche le signal « conflit (409) » dès que la
 * version du coffre a changé : on préserve alors la version locale en fichier de secours plutôt que
 * de l'écraser en silence.
 */
internal class VaultSyncUpload(
    private val store: VaultSyncStore,
    private val state: VaultSyncState,
    private val http: OkHttpClient,
) {
    private val json = "application/json; charset=utf-8".toMediaType()
    private val octet = "application/octet-stream".toMediaType()

    /** Scanne [root], reflète les suppressions puis envoie les fichiers modifiés. Retourne le nombre de changements appliqués. */
    fun push(root: File): Int {
        if (!root.isDirectory) return 0
        var changes = 0

        val local = walk(root)
        val confirmed = store.deletionConfirmed
        store.deletionConfirmed = false // confirmation à usage unique : le prochain run re-devra être approuvé

        // Suppressions : un fichier que l'on avait synchronisé mais qui n'existe plus localement.
        val locallyDeleted = state.paths().filterNot { it in local }
        if (locallyDeleted.isNotEmpty()) {
            if (isMassDeletion(locallyDeleted.size, local.size) && !confirmed) {
                // SÉCURITÉ : ceci ressemble à un dossier déplacé ou effacé. On REFUSE de propager la
                // suppression au coffre, et on mémorise le nombre en attente pour demander confirmation
                // à l'utilisateur. Le coffre et l'état restent intacts.
                store.pendingDeletions = locallyDeleted.size
            } else {
                // Suppressions normales, ou vidage délibéré confirmé par l'utilisateur : on les reflète.
                for (path in locallyDeleted) if (delete(path)) changes++
                store.pendingDeletions = 0
            }
        } else {
            store.pendingDeletions = 0 // rien à supprimer : aucune demande en attente
        }

        // Dossiers déjà créés cette passe (on ne re-POST pas un dossier pour chaque fichier dessous).
        val madeDirs = mutableSetOf<String>()
        var uploads = 0
        for ((path, file) in local) {
            if (uploads >= MAX_UPLOADS_PER_RUN) break // le reste part au prochain push
            val known = state.get(path)
            // Déjà envoyé (même taille, même date, même empreinte) : ne rien envoyer.
            if (known != null && known.size == file.length() && known.mtime == file.lastModified() &&
                known.hash != null && known.hash == VaultSyncReconcile.hash(file)
            ) continue
            if (upload(path, file, known?.validator, madeDirs)) changes++
            uploads++
        }

        state.save()
        return changes
    }

    private fun walk(root: File): Map<String, File> {
        val base = root.absolutePath + File.separator
        val out = linkedMapOf<String, File>()
        root.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(VaultSyncFolder.PART_SUFFIX) }
            .forEach { out[it.absolutePath.removePrefix(base).replace(File.separatorChar, '/')] = it }
        return out
    }

    /** Vrai quand une passe locale va supprimer une part importante du coffre (garde anti-suppression). */
    private fun isMassDeletion(locallyDeleted: Int, localFiles: Int): Boolean {
        if (locallyDeleted < DELETION_FLOOR) return false // les petits dossiers ont le droit de bouger librement
        return locallyDeleted >= (locallyDeleted + localFiles) * DELETION_RATIO
    }

    private fun delete(path: String): Boolean {
        val body = JSONObject().put("action", "delete").put("path", path)
        state.get(path)?.validator?.let { body.put("baseValidator", it) }
        val answer = post(body)
        if (answer.code == 409) { state.forget(path); return false } // conflit : on oublie le chemin sans compter de changement
        if (answer.code in 200..299 || answer.code == 404) { state.forget(path); return true }
        return false
    }

    private fun upload(path: String, file: File, baseValidator: String?, madeDirs: MutableSet<String>): Boolean {
        ensureParents(path, madeDirs)
        val begin = JSONObject().put("action", "put-begin").put("path", path)
        baseValidator?.let { begin.put("baseValidator", it) }
        val answer = post(begin)
        if (answer.code == 409) return keepBoth(path, file)
        val url = answer.body?.optString("uploadUrl") ?: ""
        val fileId = answer.body?.optString("fileId") ?: ""
        if (answer.code !in 200..299 || url.isEmpty() || fileId.isEmpty()) return false

        val hash = sha256(file) ?: return false // intégrité essentielle : sans empreinte on n'envoie pas
        val uploaded = try {
            http.newCall(Request.Builder().url(url).put(file.asRequestBody(octet)).build()).execute()
                .use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
        if (!uploaded) return false

        val commit = post(
            JSONObject().put("action", "put-commit").put("fileId", fileId)
                .put("bytes", file.length()).put("contentHash", hash),
        )
        if (commit.code !in 200..299) return false
        val newValidator = commit.body?.optString("validator") ?: ""
        state.remember(path, file.length(), file.lastModified(), newValidator, hash)
        return true
    }

    /** Conflit distant : préserve la version locale puis oublie le chemin. */
    private fun keepBoth(path: String, file: File): Boolean {
        if (!VaultSyncReconcile.preserve(file)) return false
        state.forget(path)
        return true
    }

    /** Crée, dans l'ordre, chaque dossier parent de [path] via le protocole. */
    private fun ensureParents(path: String, madeDirs: MutableSet<String>) {
        val parts = path.split('/').dropLast(1) // tous les segments sauf le dernier
        var current = ""
        for (segment in parts) {
            current = if (current.isEmpty()) segment else "$current/$segment"
            if (madeDirs.add(current)) post(JSONObject().put("action", "mkdir").put("path", current))
        }
    }

    private fun post(body: JSONObject): Answer {
        val req = Request.Builder()
            .url(store.apiUrl + "/api/drive/sync")
            .header("Authorization", "Bearer ${store.token}")
            .post(body.toString().toRequestBody(json)) // l'action voyage dans le JSON (l'URL reste /api/drive/sync)
            .build()
        return try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val parsed = if (text.isEmpty()) null else runCatching { JSONObject(text) }.getOrNull()
                Answer(resp.code, parsed)
            }
        } catch (e: Exception) {
            Answer(0, null) // panne réseau : réponse neutre
        }
    }

    private fun sha256(file: File): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }

    private data class Answer(val code: Int, val body: JSONObject?)

    private companion object {
        const val CONFLICT_MARK = " (conflit)"

        // Garde anti-suppression de masse.
        const val DELETION_FLOOR = 10     // en dessous, supprimer librement (petits dossiers)
        const val DELETION_RATIO = 0.5     // au moins la moitié des fichiers suivis supprimés d'un coup
        const val BUFFER = 64 * 1024

        // Délestage : borne les envois par passe ; le reste part au prochain push.
        const val MAX_UPLOADS_PER_RUN = 25
    }
}
