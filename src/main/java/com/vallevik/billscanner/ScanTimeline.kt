package com.vallevik.billscanner

/**
 * Stage marks → per-scan timings → one log line each, emitted when the outcome lands.
 *
 * One `Trace` per [start], also reachable through [alias] for IDs that only become known
 * later. A trace is reported once; a repeated [finish] for the same scan is ignored.
 */
class ScanTimeline(
    private val now: () -> Long = System::currentTimeMillis,
    private val sink: (String) -> Unit = { AppLog.i(TAG, it) },
) {
    private data class Trace(
        val started: Long,
        val marks: MutableList<Pair<String, Long>> = mutableListOf(),
        var bytes: Long? = null,
        var finished: Boolean = false,
    )

    private val lock = Any()
    private val traces = LinkedHashMap<String, Trace>()
    private val aliases = LinkedHashMap<String, String>()

    fun start(id: String) = synchronized(lock) {
        /**
         * Restarting an id replaces its trace. LinkedHashMap keeps the key's first insertion slot,
         * so pruning follows first start.
         */
        traces[id] = Trace(started = now())
        prune()
    }

    fun mark(id: String, step: String): Unit = synchronized(lock) {
        resolve(id)?.marks?.add(step to now())
    }

    fun size(id: String, bytes: Long) = synchronized(lock) {
        resolve(id)?.bytes = bytes
    }

    fun alias(id: String, alias: String): Unit = synchronized(lock) {
        aliases.also {
            // An unknown or already evicted id records no alias.
            val key = keyOf(id) ?: return@synchronized
            it[alias] = key
            prune()
        }
    }

    fun finish(id: String, step: String) = synchronized(lock) {
        val key = keyOf(id) ?: return@synchronized
        val trace = traces[key] ?: return@synchronized
        if (trace.finished) return@synchronized
        trace.marks.add(step to now())
        trace.finished = true
        // The sink runs while the lock is held.
        sink(line(key, trace))
    }

    /** The step names recorded so far for [id], resolved through [alias]. */
    internal fun stepsOf(id: String): List<String> = synchronized(lock) {
        keyOf(id)?.let { traces[it] }?.marks?.map { it.first }.orEmpty()
    }

    private fun line(key: String, trace: Trace): String {
        var previous = trace.started
        val stages = trace.marks.map { (name, ts) ->
            "$name ${seconds(ts - previous)}".also { previous = ts }
        }
        // Marks at +1200 and +3400 ms print "a 1.2s · b 2.2s · total 3.4s".
        val total = trace.marks.lastOrNull()?.second?.minus(trace.started) ?: 0L
        // Integer division: 1536 bytes shows "1 KB", and anything under 1024 shows "0 KB".
        val size = trace.bytes?.let { " (page ${it / 1024} KB)" } ?: ""
        return "scan $key — ${stages.joinToString(" · ")} · total ${seconds(total)}$size"
    }

    private fun seconds(millis: Long) = "%.1fs".format(millis / 1000.0)

    // A real trace id wins over an alias with the same name.
    private fun keyOf(id: String): String? =
        if (id in traces) id else aliases[id]

    private fun resolve(id: String): Trace? = keyOf(id)?.let { traces[it] }

    private fun prune() {
        while (traces.size > MAX_TRACES) {
            val oldest = traces.keys.first()
            traces.remove(oldest)
            // Aliases pointing at the evicted trace are dropped with it.
            aliases.entries.removeAll { it.value == oldest }
        }
        // Aliases have their own cap of 64, dropped oldest first.
        while (aliases.size > MAX_TRACES * 2) {
            aliases.remove(aliases.keys.first())
        }
    }

    private companion object {
        // Bounds the timeline's memory footprint.
        const val MAX_TRACES = 32
        const val TAG = "Timing"
    }
}
