/*
 * Bridges the web layer to the vault sync. configure saves the API URL, token and Wi-Fi preference
 * in VaultSyncStore. start needs a stored token; it enables sync and schedules one unique periodic
 * VaultSyncWorker job. syncNow and confirmDeletions queue one-off runs under the same constraints.
 * stop cancels the periodic job and clears both the store and the sync state. status reports the
 * stored settings, the mirror folder path and a file count, so the expected order of calls is
 * configure, then start, then the rest.
 */
package com.elrania.mobile.vaultsync

import android.content.Context
import android.provider.DocumentsContract
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Capacitor bridge to the two-way vault sync. Background runs are scheduled
 * with WorkManager (running while the app is closed, waking for the network).
 */
@CapacitorPlugin(name = "VaultSync")
class VaultSyncPlugin : Plugin() {

    /**
     * Created on first access and then shared by every plugin method of this instance.
     */
    private val store by lazy { VaultSyncStore(context) }

    @PluginMethod
    fun configure(call: PluginCall) {
        val apiUrl = call.getString("apiUrl").orEmpty()
        val token = call.getString("token").orEmpty()
        if (apiUrl.isEmpty() || token.isEmpty()) {
            call.reject("apiUrl and token are required")
            return
        }
        // Trailing slashes are stripped, so "api/v1//" is stored as "api/v1".
        store.apiUrl = apiUrl.trimEnd('/')
        store.token = token
        // An absent or null value falls back to Wi-Fi only.
        store.wifiOnly = call.getBoolean("wifiOnly", true) ?: true
        call.resolve()
    }

    @PluginMethod
    fun start(call: PluginCall) {
        if (store.token.isEmpty()) {
            call.reject("configure() must be called first")
            return
        }
        store.enabled = true

        // 15 minutes is the shortest period WorkManager allows for a periodic job.
        val request = PeriodicWorkRequest.Builder(VaultSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        // UPDATE keeps the existing job under WORK_NAME and applies this request to it, so calling
        // start again after configure picks up changed constraints.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
        // Lets the system file picker re-query the document provider's roots now that sync is
        // switched on.
        notifyRootsChanged()
        call.resolve()
    }

    @PluginMethod
    fun syncNow(call: PluginCall) {
        if (!store.enabled || store.token.isEmpty()) {
            call.reject("sync is not configured")
            return
        }
        // A one-off run that waits for the same network and battery conditions as the periodic
        // job.
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequest.Builder(VaultSyncWorker::class.java)
                .setConstraints(constraints())
                .build(),
        )
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        store.clear()
        // The sync state is cleared before it is saved, so what gets saved is the empty state.
        val state = VaultSyncState(context)
        state.clear()
        state.save()
        notifyRootsChanged()
        call.resolve()
    }

    /**
     * The user has confirmed the pending deletions: record the confirmation
     * and queue a sync right away.
     */
    @PluginMethod
    fun confirmDeletions(call: PluginCall) {
        store.deletionConfirmed = true
        // No enabled or token check is made here, unlike syncNow.
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequest.Builder(VaultSyncWorker::class.java)
                .setConstraints(constraints())
                .build(),
        )
        call.resolve()
    }

    @PluginMethod
    fun status(call: PluginCall) {
        // The first lookup in the process also runs the one-time move of the legacy folder, so the
        // reported path reflects the result.
        val folder = VaultSyncFolder.root(context)
        call.resolve(
            JSObject()
                .put("enabled", store.enabled)
                .put("wifiOnly", store.wifiOnly)
                .put("lastRunAt", store.lastRunAt)
                .put("lastApplied", store.lastApplied)
                .put("folder", folder.absolutePath)
                .put("files", countFiles(folder))
                .put("pendingDeletions", store.pendingDeletions),
        )
    }

    /**
     * wifiOnly true requires an unmetered network, false any connection. The setting is read when
     * each request is built, so a change affects only requests built afterwards.
     */
    private fun constraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(
            if (store.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
        )
        .setRequiresBatteryNotLow(true)
        .build()

    /** Tells the system file picker that the document provider's roots changed. */
    private fun notifyRootsChanged() {
        context.contentResolver.notifyChange(
            DocumentsContract.buildRootsUri("${context.packageName}.documents"),
            null,
        )
    }

    private fun countFiles(root: File): Int {
        if (!root.isDirectory) return 0
        // Counts regular files in the whole tree and skips names ending in PART_SUFFIX. A missing
        // folder counts as 0.
        return root.walkTopDown().count {
            it.isFile && !it.name.endsWith(VaultSyncFolder.PART_SUFFIX)
        }
    }

    private companion object {
        /** Unique name of the periodic sync work in WorkManager. */
        const val WORK_NAME = "kydebox_vault_sync"
    }
}
