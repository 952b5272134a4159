package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.FeedEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

suspend fun CoroutineScope.eventsCollect(
    repository: FakeAoaRepository,
    session: String?,
    collector: FlowCollector<FeedEvent>,
) {
    // ripen runs in a child coroutine, so collection below starts at once and ripening is
    // cancelled along with this scope.
    launch { repository.ripen() }
    repository.updates
        // Only upserts whose card belongs to another session are dropped.
        .filter { event ->
            session == null || event !is FeedEvent.Upsert ||
                event.card?.sessionId.let { it == null || it == session }
        }
        .collect(collector)
}
