package metrics

// Why events were dropped; number is what log_event_dropped.reason stores.
enum class DropReason(val number: Int) {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    ;

    companion object {
        fun of(number: Int) = entries.firstOrNull { it.number == number } ?: REASON_UNKNOWN
    }
}

// timeWindow runs from the last metrics upload to now; globalMetrics is the store's size in bytes.
data class MetricsSnapshot(
    val timeWindow: LongRange?,
    val sourceMetrics: List<Pair<String, Map<DropReason, Long>>>,
    val globalMetrics: Long?,
    val namespace: String,
)
