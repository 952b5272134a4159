package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.aoaJson

import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import kotlin.jvm.internal.Ref

/** Fake page-rendering progress on the live bus, then the terminal ready card. */
suspend fun FakeAoaRepository.importFake(
    pageCount: Int,
    card: Ref.ObjectRef<Card>,
    upload: DocumentUpload,
    importId: String,
) {
    // If pageCount is zero or less, no progress is emitted and the ready card has empty
    // page_images and groups.
    for (page in 1..pageCount) {
        delay(350)
        // Progress is merged into the existing body, so other keys stay and the previous progress
        // entry is overwritten.
        card.element = card.element.copy(
            body = JsonObject(
                card.element.body + ("progress" to buildJsonObject {
                    put("rendered", JsonPrimitive(page))
                    put("of", JsonPrimitive(pageCount))
                }),
            ),
            updatedAt = FakeAoaRepository.nowIso(),
        )
        replaceCard(card.element)
        // The tryEmit result is ignored, so a refused event is lost even though the stored card
        // was already replaced.
        updates.tryEmit(FeedEvent.Upsert(card.element))
    }

    delay(300)
    // Each page forms its own group, so pageCount 3 gives [[1],[2],[3]].
    val groups = (1..pageCount).map { listOf(it) }
    card.element = card.element.copy(
        stage = "needs_review",
        body = buildJsonObject {
            put("status", JsonPrimitive("ready"))
            put("pages", JsonPrimitive(pageCount))
            put(
                "progress",
                buildJsonObject {
                    put("rendered", JsonPrimitive(pageCount))
                    put("of", JsonPrimitive(pageCount))
                },
            )
            put(
                "page_images",
                JsonArray((1..pageCount).map { page ->
                    buildJsonObject {
                        put("page", JsonPrimitive(page))
                        put("image_url", JsonPrimitive("/documents/$importId/image?page=$page"))
                    }
                }),
            )
            put("groups", JsonArray(groups.map { group -> JsonArray(group.map { JsonPrimitive(it) }) }))
            // session_id is written only when the upload has one.
            upload.sessionId?.let { put("session_id", JsonPrimitive(it)) }
        },
        actions = aoaJson.decodeFromString(ListSerializer(CardAction.serializer()), readyImportActions(groups)),
        updatedAt = FakeAoaRepository.nowIso(),
    )
    replaceCard(card.element)
    updates.tryEmit(FeedEvent.Upsert(card.element))
}
