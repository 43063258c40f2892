/*
 * Keeps queued events, transport contexts and per-source counts of dropped events in one SQLite
 * file, and hands its open database to queries and readers. onCreate builds the four tables and
 * seeds global_log_event_state with the clock's time. recordDropped adds to a counter keyed by
 * source and reason. inTransaction commits a StoreQuery's work only when it returns without
 * throwing. The clock is passed in so that tests can set the time.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import metrics.DropReason
import transport.StoreQuery

fun interface Clock {
    fun getTime(): Long
}

/**
 * An age in milliseconds; the default is seven days, 604,800,000 ms.
 */
class StoreConfig(@JvmField val cleanUpAgeMs: Long)

// The event store: queued events, the transports they go to and the counters of dropped events.
class EventDatabase(
    @JvmField val context: Context,
    @JvmField val clock: Clock = Clock { System.currentTimeMillis() },
    @JvmField val config: StoreConfig = StoreConfig(7L * 24 * 60 * 60 * 1000),
) : SQLiteOpenHelper(context, "events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY(log_source, reason))",
        )
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        // The first metrics window starts when the store is created.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.getTime()))
    }

    // Version 1 is the only schema so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    // The size of the database file on disk, which the snapshot reports as globalMetrics.
    fun sizeInBytes() = File(getDatabase().path).length()

    fun recordDropped(count: Int, reason: DropReason, logSource: String) {
        // A new source and reason pair starts at count, and an existing one grows by it; 5 then 2
        // for ('a', MESSAGE_TOO_OLD) gives 7.
        getDatabase().execSQL(
            "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT(log_source, reason) " +
                "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(logSource, reason.number, count),
        )
    }

    fun inTransaction(query: StoreQuery): Any? {
        val db = getDatabase()
        db.beginTransaction()
        try {
            // setTransactionSuccessful runs only after run returns, so a query that throws is
            // rolled back. endTransaction in finally closes the transaction either way.
            return query.run(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        @JvmStatic
        fun <T> withCursor(cursor: Cursor, reader: (Cursor) -> T): T = cursor.use(reader)
    }
}
