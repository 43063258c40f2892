/*
 * Turns a cursor over dropped-event rows into a MetricsSnapshot. Counts are grouped by source and
 * then by reason. The snapshot also gets the window since the last metrics upload, the store
 * file's size and the package name. counts and builder are filled in place, so a second call on
 * the same instance adds to what the first left.
 */
package readers

import android.database.Cursor
import app.platform.DroppedEventCounts
import metrics.DropReason
import metrics.MetricsSnapshot
import persistence.EventDatabase

// Reads log_source, reason, count rows into a MetricsSnapshot. Kind 3, dropped-event rows, is the only
// kind this app reads.
class DroppedEventReader(
    private val store: EventDatabase,
    private val counts: HashMap<Any, Any>,
    private val builder: DroppedEventCounts,
    @JvmField val kind: Int,
) : (Cursor) -> MetricsSnapshot {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): MetricsSnapshot {
        while (cursor.moveToNext()) {
            // Unknown reason numbers map to REASON_UNKNOWN. A later row with the same source and
            // reason overwrites the earlier count.
            val bySource = counts.getOrPut(cursor.getString(0)) { LinkedHashMap<DropReason, Long>() }
            (bySource as MutableMap<DropReason, Long>)[DropReason.of(cursor.getInt(1))] = cursor.getLong(2)
        }
        counts.forEach { (source, byReason) -> builder.sourceMetrics.add(source as String to byReason as Map<DropReason, Long>) }
        val lastUpload = store.getDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        builder.timeWindow = lastUpload..store.clock.getTime()
        builder.globalMetrics = store.sizeInBytes()
        builder.namespace = store.context.packageName
        return builder.build()
    }
}
