/*
 * Runs the event store against a real SQLite database under Robolectric, with a clock that reads
 * the field now. The store is opened in the field initializer while now is 500, so
 * global_log_event_state starts its window at 500. Each test writes rows with SQL and runs a
 * PlatformChannelHandler over the store or something wrapping it. It then reads the outcome back
 * through rows, which returns every column as a string.
 */
package app.platform

import org.robolectric.RuntimeEnvironment
import metrics.DropReason.MESSAGE_TOO_OLD
import metrics.DropReason.REASON_UNKNOWN
import metrics.MetricsSnapshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import persistence.EventDatabase
import persistence.StoreConfig
import transport.TransportTarget
import uploads.ContextScheduler
import uploads.EventUploader
import uploads.WorkScheduler

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private var now = 500L
    private val store = EventDatabase(RuntimeEnvironment.getApplication(), { now }, StoreConfig(3_000))
    private val db = store.getDatabase()

    @After
    fun close() = store.close()

    private fun snapshot() = PlatformChannelHandler(12, store).runWork() as MetricsSnapshot

    private fun rows(sql: String) = db.rawQuery(sql, null).use { cursor ->
        generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).map { cursor.getString(it) } else null }.toList()
    }

    @Test
    fun cleanUpDropsOldEventsAndCountsThemAsTooOld() {
        now = 10_000
        // With now at 10,000 and a 3,000 ms age limit, the cut-off is 7,000: the events at 1,000,
        // 6,999 and 2,000 go, and 7,000 stays.
        for ((transport, time) in listOf("a" to 1_000, "a" to 6_999, "b" to 2_000, "b" to 7_000)) {
            db.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(transport, time))
        }
        db.execSQL("INSERT INTO log_event_dropped VALUES ('a', 1, 5)")
        assertEquals(3, PlatformChannelHandler(13, store).runWork())
        assertEquals(listOf(listOf("7000")), rows("SELECT timestamp_ms FROM events"))
        // The three drops add to the counters under reason 1: 'a' grows from 5 by 2 to 7, and 'b'
        // starts at 1.
        assertEquals(listOf(listOf("a", "1", "7"), listOf("b", "1", "1")), rows("SELECT * FROM log_event_dropped ORDER BY log_source"))
    }

    @Test
    fun snapshotCollectsDroppedCountsSinceTheLastUpload() {
        db.execSQL("INSERT INTO log_event_dropped VALUES ('a', 1, 3), ('a', 0, 2), ('b', 1, 4)")
        now = 10_000
        val snapshot = snapshot()
        // The window opens at 500, when the store was created, and closes at the current 10,000.
        assertEquals(500L..10_000L, snapshot.timeWindow)
        assertEquals(listOf("a" to mapOf(MESSAGE_TOO_OLD to 3L, REASON_UNKNOWN to 2L), "b" to mapOf(MESSAGE_TOO_OLD to 4L)), snapshot.sourceMetrics)
        assertTrue(snapshot.globalMetrics!! > 0)
        assertEquals("com.example.pulse_messenger", snapshot.namespace)
    }

    @Test
    fun resetClearsCountersAndStartsANewWindow() {
        db.execSQL("INSERT INTO log_event_dropped VALUES ('a', 1, 3)")
        now = 20_000
        // Kind 14 at 20,000 is expected to empty the counters and move the window's start to that
        // time.
        PlatformChannelHandler(14, EventUploader(store)).runWork()
        now = 25_000
        assertEquals(20_000L..25_000L, snapshot().timeWindow)
        assertEquals(emptyList<Any>(), snapshot().sourceMetrics)
    }

    @Test
    fun everyStoredTransportIsScheduled() {
        db.execSQL("INSERT INTO transport_contexts (backend_name, priority) VALUES ('cct', 1), ('cct', 2)")
        val scheduled = mutableListOf<Triple<TransportTarget, Int, Boolean>>()
        val scheduler = object : WorkScheduler {
            override fun schedule(target: TransportTarget, attempt: Int, force: Boolean) {
                scheduled.add(Triple(target, attempt, force))
            }
        }
        PlatformChannelHandler(7, ContextScheduler(store, scheduler)).runWork()
        // Every stored context is scheduled once, with attempt 1 and force false.
        assertEquals(listOf(Triple(TransportTarget("cct", 1), 1, false), Triple(TransportTarget("cct", 2), 1, false)), scheduled)
    }
}
