/*
 * Exposes one process-wide ScanTimeline, and each function passes its arguments straight through
 * to it.
 */
package com.vallevik.billscanner

/**
 * App-wide access point for per-scan timing.
 */
object ScanTrace {
    /**
     * Volatile publishes the reference across threads, and each ScanTimeline call locks
     * internally.
     */
    @Volatile
    private var timeline: ScanTimeline = ScanTimeline()

    fun start(id: String) = timeline.start(id)

    fun mark(id: String, step: String) = timeline.mark(id, step)

    fun size(id: String, bytes: Long) = timeline.size(id, bytes)

    fun alias(id: String, alias: String) = timeline.alias(id, alias)

    fun finish(id: String, step: String) = timeline.finish(id, step)
}
