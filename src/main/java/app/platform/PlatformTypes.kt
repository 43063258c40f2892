package app.platform

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import java.util.concurrent.CompletableFuture
import metrics.DropReason
import metrics.MetricsSnapshot

// Keeps the device awake while an intent's work runs: hold marks the intent with the id of its wake
// lock, and complete releases the lock of a marked intent.
object WakefulIntents {
    private const val EXTRA_WAKE_LOCK_ID = "app.platform.wakeLockId"
    private val locks = HashMap<Int, PowerManager.WakeLock>()
    private var nextId = 1

    fun hold(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:wakeful")
        synchronized(locks) {
            intent.putExtra(EXTRA_WAKE_LOCK_ID, nextId)
            locks[nextId++] = lock
        }
        // The timeout frees the device even if complete is never called.
        lock.acquire(60_000)
    }

    fun complete(intent: Intent) {
        val id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0)
        synchronized(locks) { locks.remove(id) }?.release()
    }
}

class PendingRequest(@JvmField val intent: Intent) {
    @JvmField val completion = CompletableFuture<Void?>()
}

// The parts of a MetricsSnapshot while DroppedEventReader collects them.
class DroppedEventCounts {
    var timeWindow: LongRange? = null
    var sourceMetrics: MutableList<Pair<String, Map<DropReason, Long>>> = ArrayList()
    var globalMetrics: Long? = null
    var namespace = ""

    fun build() = MetricsSnapshot(timeWindow, sourceMetrics, globalMetrics, namespace)
}
