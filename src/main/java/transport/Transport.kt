package transport

import android.database.sqlite.SQLiteDatabase

data class TransportTarget(val backendName: String, val priority: Int)

// A query that EventDatabase.inTransaction runs; kind 9 reads every stored transport context.
class StoreQuery(@JvmField val kind: Int) {
    fun run(db: SQLiteDatabase): Any? =
        db.rawQuery("SELECT backend_name, priority FROM transport_contexts", null).use {
            val targets = ArrayList<TransportTarget>()
            while (it.moveToNext()) targets.add(TransportTarget(it.getString(0), it.getInt(1)))
            targets
        }
}
