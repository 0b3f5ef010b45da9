package com.elrania.mobile.photosync

import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.concurrent.TimeUnit

/**
 * `PhotoSync` — persistent background camera-roll upload.
 *
 *   configure({ apiUrl, token, wifiOnly?, includeExisting? }) -> {}
 *   start()    -> {}           // schedules the periodic scan, every ~15 min
 *   stop()     -> {}           // clears the work + the stored settings
 *   status()   -> { enabled, pending, lastRunAt }
 *   requestPermission() -> { granted }
 *
 * The loop is a WorkManager periodic 15-minute worker, constrained to an
 * unmetered network when wifiOnly is set (otherwise any connection) and to a
 * battery that is not low.
 */
@CapacitorPlugin(
  name = "PhotoSync",
  permissions = [
    Permission(
      alias = PhotoSyncPlugin.PHOTOS,
      strings = ["android.permission.READ_MEDIA_IMAGES", "android.permission.READ_EXTERNAL_STORAGE"],
    ),
  ],
)
class PhotoSyncPlugin : Plugin() {

  companion object {
    private const val WORK_NAME = "kydebox-photo-sync"
    const val PHOTOS = "photos"
  }

  private val store by lazy { PhotoSyncStore(context) }

  @PluginMethod
  fun requestPermission(call: PluginCall) {
    if (hasPhotoAccess()) {
      call.resolve(JSObject().put("granted", true))
      return
    }
    // The answer comes back through permissionResult, which is looked up by this name. Renaming
    // the method breaks the callback.
    requestPermissionForAlias(PHOTOS, call, "permissionResult")
  }

  @PermissionCallback
  private fun permissionResult(call: PluginCall) {
    call.resolve(JSObject().put("granted", hasPhotoAccess()))
  }

  private fun hasPhotoAccess(): Boolean {
    // READ_MEDIA_IMAGES applies from API 33. Earlier versions use READ_EXTERNAL_STORAGE, and both
    // are declared under the one alias.
    val permission = if (Build.VERSION.SDK_INT >= 33) {
      "android.permission.READ_MEDIA_IMAGES"
    } else {
      "android.permission.READ_EXTERNAL_STORAGE"
    }
    // `getPermissionState` answers from Capacitor's own result for the alias;
    // the direct check covers a permission granted outside Capacitor's request.
    return getPermissionState(PHOTOS)?.toString() == "granted" ||
      context.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
  }

  @PluginMethod
  fun configure(call: PluginCall) {
    // A missing value becomes empty, so an absent field and an empty one are rejected alike.
    val token = call.getString("token") ?: ""
    val apiUrl = call.getString("apiUrl") ?: ""
    if (apiUrl.isEmpty() || token.isEmpty()) {
      call.reject("apiUrl and token are required")
      return
    }
    store.apiUrl = apiUrl
    store.token = token
    // wifiOnly defaults to true when it is omitted.
    store.wifiOnly = call.getBoolean("wifiOnly", true) ?: true
    // A fresh configuration starts a fresh scan.
    store.cursorId = 0
    val includeExisting = call.getBoolean("includeExisting", false) ?: false
    // Without includeExisting the cursor starts now, in epoch seconds, so the scan starts after
    // the existing roll. A cursor of 0 covers the whole roll.
    store.cursor = if (includeExisting) 0 else System.currentTimeMillis() / 1000
    call.resolve()
  }

  @PluginMethod
  fun start(call: PluginCall) {
    // Only the token is checked, because configure() never stores an empty token.
    if (store.token.isEmpty()) {
      call.reject("configure() must be called first")
      return
    }
    store.enabled = true

    // wifiOnly is read when start() runs, so start() has to run again to apply a changed setting.
    val constraints = Constraints.Builder()
      .setRequiredNetworkType(
        if (store.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
      )
      .setRequiresBatteryNotLow(true)
      .build()

    // 15 minutes is WorkManager's minimum periodic interval. The exponential backoff starts at 5
    // minutes when a run asks to retry.
    val work = PeriodicWorkRequest.Builder(PhotoSyncWorker::class.java, 15, TimeUnit.MINUTES)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
      .build()

    // UPDATE keeps a single schedule under WORK_NAME and applies the new constraints to it rather
    // than adding a second one.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      WORK_NAME,
      ExistingPeriodicWorkPolicy.UPDATE,
      work,
    )
    call.resolve()
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    // This also wipes the token, so start() is rejected until configure() runs again.
    store.clear()
    call.resolve()
  }

  @PluginMethod
  fun status(call: PluginCall) {
    call.resolve(
      JSObject()
        .put("enabled", store.enabled)
        .put("pending", store.pending)
        .put("lastRunAt", store.lastRunAt.ifEmpty { null }),
    )
  }
}
