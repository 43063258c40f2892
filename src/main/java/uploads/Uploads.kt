package uploads

import persistence.EventDatabase
import transport.TransportTarget

// Handed in by the creator of a ContextScheduler: it plans the upload of one transport's events.
interface WorkScheduler {
    fun schedule(target: TransportTarget, attempt: Int, force: Boolean)
}

class ContextScheduler(@JvmField val eventStore: EventDatabase, @JvmField val scheduler: WorkScheduler)

class EventUploader(@JvmField val metricsStore: EventDatabase)
