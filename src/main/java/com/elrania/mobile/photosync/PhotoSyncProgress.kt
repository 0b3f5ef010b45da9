package com.elrania.mobile.photosync

/**
 * Where to start the next read of the camera roll, and whether anything failed.
 *
 * The cursor only advances while no failure has been recorded, so once anything
 * fails the cursor stays behind it and the rest is read again next time round.
 */
internal class PhotoSyncProgress(var date: Long, var id: Long) {

  var failures: Int = 0
    /**
     * Only record() and fail() change the count, and they only ever raise it.
     */
    private set

  /**
   * Record one item. Only a clean item moves the cursor: once anything has failed
   * the cursor stays behind it, so everything after is read again next time
   * round rather than slipping past.
   */
  fun record(nextDate: Long, nextId: Long, done: Boolean) {
    if (done) {
      // If items 1 and 2 are done, 3 fails and 4 is done, the cursor stays at item 2, and items 3
      // and 4 are read again.
      if (failures == 0) {
        date = nextDate
        id = nextId
      }
    } else {
      failures++
    }
  }

  /** Counts a failure; from then on the cursor no longer advances. */
  fun fail() {
    failures++
  }
}
