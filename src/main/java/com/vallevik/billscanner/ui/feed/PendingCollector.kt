/*
 * Stores each list emitted to it as the model's pending uploads, replacing the previous list.
 */
package com.vallevik.billscanner.ui.feed

import kotlinx.coroutines.flow.FlowCollector

internal class PendingCollector(private val model: FeedViewModel) :
    FlowCollector<List<PendingUpload>> {
    override suspend fun emit(value: List<PendingUpload>) {
        model._pending.value = value
    }
}
