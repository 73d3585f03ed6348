// Stand-in for AndroidX WorkManager's constraint-tracking worker: its lock, its "constraints unmet"
// flag and its result future.
package androidx.work.impl.workers

import futures.SettableFuture

class ConstraintTrackingWorker {
  @JvmField val lock = Any()
  @JvmField @Volatile var areConstraintsUnmet = false
  @JvmField val future = SettableFuture()
}
