package sync

// Work that runs while its store is held, returning what it produced.
interface GuardedWork {
    fun runWork(): Any?
}
