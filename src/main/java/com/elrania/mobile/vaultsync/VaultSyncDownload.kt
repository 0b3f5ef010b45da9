package com.elrania.mobile.vaultsync

/**
 * Drives a pull over the cursor protocol. Pure over callbacks so the
 * resume logic — the part that must never skip or replay — is tested without a
 * network, a filesystem or WorkManager.
 *
 * The contract the callbacks must honour, and the whole point of the loop:
 *
 *  - `apply(entry)` performs the change and reports success only once it is
 *    actually written.
 *  - `save()` persists the page's applied work; it must succeed BEFORE
 *    `commitCursor` records the cursor. If it fails the run stops with the old
 *    cursor, so the whole page is re-fetched. The cursor may only ever advance
 *    after the work it vouches for is durable. Writing the cursor first would
 *    skip the page forever the moment the process died in between.
 *  - a missing or unchanged cursor on a page that says there is more stops the
 *    loop instead of re-fetching the same page without end.
 */
object VaultSyncDownload {

    /**
     * applied counts every entry written this run, including entries from a page whose cursor was
     * never committed. complete is true only after a page with hasMore false has been saved and
     * its cursor committed.
     */
    data class Outcome(val applied: Int, val complete: Boolean)

    data class Page<Entry>(
        val entries: List<Entry>,
        val cursor: String?,
        val hasMore: Boolean,
        val resyncRequired: Boolean = false,
    )

    fun <Entry> run(
        initialCursor: String,
        maxPages: Int,
        fetch: (String?) -> Page<Entry>?,
        apply: (Entry) -> Boolean,
        save: () -> Boolean,
        commitCursor: (String) -> Unit,
        reset: () -> Boolean,
        cancelled: () -> Boolean,
    ): Outcome {
        var cursor = initialCursor
        var applied = 0

        /**
         * Every iteration spends one page of the budget, a resync included. A maxPages of zero or
         * less returns incomplete without fetching.
         */
        repeat(maxPages) {
            if (cancelled()) return Outcome(applied, complete = false)

            // A failed fetch leaves the cursor untouched, so the next run asks for the same page.
            val page = fetch(cursor) ?: return Outcome(applied, complete = false)

            if (page.resyncRequired) {
                // The server asks for a full resync: start over from an empty cursor.
                if (!reset()) return Outcome(applied, complete = false)
                // Committing the empty cursor right after a successful reset means a crash here
                // restarts from scratch rather than from a cursor that predates the reset.
                cursor = ""
                commitCursor(cursor)
                return@repeat
            }

            // A page without a cursor keeps the current one. A last page with a null cursor
            // therefore commits the cursor it was fetched with.
            val next = page.cursor ?: cursor
            if (page.hasMore && (next.isEmpty() || next == cursor)) {
                return Outcome(applied, complete = false)
            }

            for (entry in page.entries) {
                if (cancelled() || !apply(entry)) {
                    // The save result is ignored and no cursor is committed. The page is fetched
                    // again later, so apply must accept entries it already wrote.
                    save() // keep whatever the page already touched
                    return Outcome(applied, complete = false)
                }
                applied++
            }

            if (!save()) return Outcome(applied, complete = false)
            commitCursor(next)

            if (!page.hasMore) return Outcome(applied, complete = true)
            cursor = next
        }

        // Page budget spent but the server still had more: resume next run.
        return Outcome(applied, complete = false)
    }
}
