package com.elrania.mobile.vaultsync

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Where the vault is mirrored on the device, and the one place that owns the
 * rule for finding — and quietly repairing — the legacy folder.
 *
 * The folder used to be called "My kydebox". The app moves it to "Numid" itself,
 * once per process on the first lookup, so the user is not left with two mirrors.
 */
object VaultSyncFolder {

    const val NAME = "Numid"
    const val LEGACY_NAME = "My kydebox"
    const val PART_SUFFIX = ".kydebox-part"

    private const val TAG = "VaultSyncFolder"

    /**
     * Volatile so that the unsynchronized check in root() sees a flag set by another thread.
     * Inside the lock it is checked a second time.
     */
    @Volatile
    private var migrated = false

    /** The live folder. */
    fun root(context: Context): File {
        // With no external files dir, migration is skipped and the flag stays false, so a later
        // lookup still tries once.
        val base = context.getExternalFilesDir(null)
        if (base != null && !migrated) {
            // Migrate the legacy folder only once per process.
            synchronized(this) {
                if (!migrated) {
                    report(migrate(base), base)
                    // The flag is set whatever the outcome, so a FAILED migration is not retried
                    // in this process, and root() keeps returning the legacy folder.
                    migrated = true
                }
            }
        }

        val current = File(base, NAME)
        val legacy = File(base, LEGACY_NAME)
        // "Numid" wins whenever it is a directory. The legacy folder is used only while "Numid" is
        // absent.
        return if (!current.isDirectory && legacy.isDirectory) legacy else current
    }

    /** Move the legacy folder aside. A failure leaves it intact. */
    fun migrate(base: File): Migration {
        val legacy = File(base, LEGACY_NAME)
        if (!legacy.isDirectory) return Migration.NONE

        val current = File(base, NAME)

        // An empty "Numid" has no contents worth protecting, and leaving it
        // in place would make the rename below refuse to run.
        if (current.isDirectory && current.list()?.isEmpty() == true) {
            current.delete()
        }

        // Renaming needs the destination to be free. When it is not, merge
        // entry by entry; colliding entries stay in the legacy folder.
        if (!current.exists()) {
            return if (legacy.renameTo(current)) Migration.RENAMED else Migration.FAILED
        }
        // A plain file named "Numid" blocks the migration. The legacy folder stays in use.
        if (!current.isDirectory) return Migration.FAILED

        val kept = mergeInto(legacy, current)
        // legacy.delete() can only remove an empty directory, and kept == 0 means every entry was
        // moved out.
        if (kept == 0) legacy.delete()
        return if (kept == 0) Migration.MERGED else Migration.KEPT_BOTH
    }

    private fun mergeInto(from: File, to: File): Int {
        var kept = 0
        for (entry in from.listFiles().orEmpty()) {
            val target = File(to, entry.name)
            when {
                !target.exists() -> {
                    // A failed rename leaves the entry in the legacy folder and counts it as kept.
                    if (!entry.renameTo(target)) kept++
                }
                // Two directories with the same name are merged recursively. The source
                // subdirectory is removed only once it is empty.
                entry.isDirectory && target.isDirectory -> {
                    val subKept = mergeInto(entry, target)
                    if (subKept == 0) {
                        entry.delete()
                    } else {
                        kept += subKept
                    }
                }
                else -> kept++ // a file by the same name stays in the old folder, visible
            }
        }
        // The number of entries left behind at any depth. Zero means from is empty.
        return kept
    }

    private fun report(outcome: Migration, base: File) {
        when (outcome) {
            Migration.NONE -> {}
            Migration.RENAMED, Migration.MERGED -> Log.i(
                TAG,
                "mirror moved from '$LEGACY_NAME' to '$NAME' ($outcome)"
            )
            Migration.KEPT_BOTH -> Log.w(
                TAG,
                "both '$LEGACY_NAME' and '$NAME' exist; colliding entries left untouched in " +
                    File(base, LEGACY_NAME),
            )
            Migration.FAILED -> Log.w(
                TAG,
                "could not move '$LEGACY_NAME' to '$NAME'; still mirroring into the old folder",
            )
        }
    }

    enum class Migration { NONE, RENAMED, MERGED, KEPT_BOTH, FAILED }
}
