package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.aoa.net.aoaJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class FakeAoaRepository : AoaRepository {

    private companion object {
        val COMPANIES = listOf(
            Company("comp_demo", "Demo Company R4L", "retail", "LKR", "12-345678", "Colombo", null,
                "you@example.com"),
        )

        val KNOWN_SECTIONS = setOf("yours", "shared", "system")

        /** Card types fake mode renders natively. */
        val NATIVE_CARD_TYPES = listOf(
            "import_document", "import_staging", "bill_summary",
        )

        /** Display labels for rejection reasons; unknown reasons show as themselves. */
        val REJECT_REASON_LABELS: Map<String, String> = emptyMap()

        val OUTCOMES: Map<String, Outcome> = emptyMap()

        // A fresh formatter each time: SimpleDateFormat is not thread-safe.
        val ISO: SimpleDateFormat
            get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                // The pattern prints a literal 'Z', so the formatter must run in UTC for the
                // suffix to be true.
                timeZone = TimeZone.getTimeZone("UTC")
            }

        fun nowIso(): String = ISO.format(Date())
        /**
         * This uses the default time zone, not UTC, so near midnight it can name a different day
         * than nowIso().
         */
        fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    /**
     * Each group becomes a JSON array of page numbers, so [[1,2],[3]] renders as "default":
     * [[1,2],[3]]. Integers need no escaping. The maxItems limit of 5 is only declared in the
     * schema and is not checked here.
     */
    private fun readyImportActions(defaultGroups: List<List<Int>>): String = """
        [
          {
            "id": "read_pages",
            "label": "Read these bills",
            "style": "primary",
            "input_schema": {
              "type": "object",
              "required": ["groups"],
              "additionalProperties": false,
              "properties": {
                "groups": {
                  "type": "array",
                  "title": "How the pages group into bills",
                  "items": {
                    "type": "array",
                    "items": {"type": "integer", "minimum": 1},
                    "maxItems": 5
                  },
                  "default": ${defaultGroups.joinToString(",", "[", "]") { g -> g.joinToString(",", "[", "]") }}
                }
              }
            }
          },
          {
            "id": "discard",
            "label": "Discard",
            "style": "link",
            "input_schema": {"type": "object", "additionalProperties": false, "properties": {}},
            "confirm": {
              "title": "Discard this PDF?",
              "body": "Nothing from it is read. The file is kept for the record.",
              "confirm_label": "Discard"
            }
          }
        ]
    """.trimIndent()

    // ---- Canned fixtures ----

    private fun processingCard(documentId: String, sessionId: String): Card {
        // The id depends only on the document, so the same document always maps to the same card
        // id, e.g. "bill_summary:doc1".
        val id = "bill_summary:$documentId"
        val createdAt = nowIso()
        val updatedAt = nowIso()
        return Card(
            id = id,
            type = "bill_summary",
            companyId = COMPANIES.first().id,
            summary = "Reading the bill…",
            since = "Uploaded just now",
            status = "processing",
            body = buildJsonObject {
                put("document_id", documentId)
                put("vendor", buildJsonObject { put("name", "…") })
                put("total", buildJsonObject {
                    put("amount", "0.00")
                    put("currency", "LKR")
                })
                // Placeholder values until the read finishes: no lines, a zero total and zero
                // confidence.
                put("lines", JsonArray(emptyList()))
                put("extraction", buildJsonObject {
                    put("language", "unknown")
                    put("handwritten", false)
                    put("confidence", 0.0)
                    put("pages", 1)
                })
                // READING marks the card as in progress. readBillBody later sets TO_APPROVE.
                put("stage", "READING")
                put("reading", buildJsonObject {
                    put("queued_at", nowIso())
                    put("started_at", nowIso())
                    put("elapsed_s", 0)
                    put("attempt", 1)
                    put("max_attempts", 3)
                })
            },
            sources = listOf(
                aoaJson.decodeFromString(
                    SourceLink.serializer().let { ListSerializer(it) },
                    """[{"kind":"document_page","ref":"$documentId","label":"Bill image","page":1,
                 "url":"/documents/$documentId/image?page=1"}]""",
                ),
            ).flatten(),
            actions = emptyList(),
            updatedAt = updatedAt,
            createdAt = createdAt,
            chatId = sessionId,
            createdBy = "billscan_agent",
        )
    }

    /** The canned body of a completed read: the full bill shape plus the stage. */
    private fun readBillBody(card: Card): JsonObject {
        // A missing document_id falls back to an empty string. Encoding the element, rather than
        // splicing its text, keeps quotes and escapes valid JSON inside the template.
        val docId = card.body["document_id"] ?: JsonPrimitive("")
        return aoaJson.decodeFromString(
            JsonObject.serializer(),
            """
            {"document_id": ${aoaJson.encodeToString(JsonElement.serializer(), docId)},
             "vendor": {"name": "Fake vendor", "known": false},
             "bill_date": "${today()}",
             "subtotal": {"amount": "3350.00", "currency": "LKR"},
             "tax": {"amount": "300.00", "currency": "LKR"},
             "total": {"amount": "3650.00", "currency": "LKR"},
             "lines": [
               {"description": "Line read in Fake mode", "quantity": "1",
                "unit_price": {"amount": "3350.00", "currency": "LKR"},
                "amount": {"amount": "3350.00", "currency": "LKR"}, "confidence": 0.91}],
             "arithmetic_ok": true,
             "extraction": {"language": "en", "handwritten": false, "confidence": 0.91,
                            "model_tier": "fake", "pages": 1},
             "stage": "TO_APPROVE"}
            """.trimIndent(),
        )
    }

    // ---- Actions ----

    /** The stage a card status maps to, or null when the status implies none. */
    private fun stageFor(status: String): String? = when (status) {
        "needs_review", "blocked", "failed", "rejected" -> "TO_CHECK"
        "awaiting_approval" -> "TO_APPROVE"
        "approved", "posted", "done" -> "APPROVED"
        else -> null
    }

    /** The stage an action sends the card to; reject and restore override the status mapping. */
    private fun stageForAction(actionId: String, status: String): String? = when (actionId) {
        "reject" -> "REJECTED"
        "restore" -> "TO_CHECK"
        else -> stageFor(status)
    }

    private fun withStage(body: JsonObject, stage: String?): JsonObject {
        if (stage == null) return body
        // A null stage keeps whatever stage the body already has. Otherwise the new value replaces
        // the old one.
        return JsonObject(body + ("stage" to JsonPrimitive(stage)))
    }

    /** Records a rejection on the body, or drops it again on restore. */
    private fun withRejection(body: JsonObject, actionId: String, payload: JsonObject?): JsonObject {
        if (actionId == "reject") {
            // A reason that is missing or not a JSON primitive is recorded as "other".
            val reason = (payload?.get("reason") as? JsonPrimitive)?.let { contentOrNullSafe(it) } ?: "other"
            val note = (payload?.get("note") as? JsonPrimitive)?.let { contentOrNullSafe(it) }
            val rejection = buildJsonObject {
                put("reason", reason)
                // While REJECT_REASON_LABELS is empty, the label always equals the reason.
                put("label", REJECT_REASON_LABELS[reason] ?: reason)
                // A null or blank note is left out rather than stored as an empty field.
                if (!note.isNullOrBlank()) {
                    put("note", note)
                }
                put("at", nowIso())
            }
            // Map plus replaces any earlier rejection, so rejecting twice keeps only the latest
            // reason, note and time.
            return JsonObject(body + ("rejection" to rejection))
        }
        if (actionId == "restore") {
            // Removing a key that is absent leaves the body unchanged, so restoring an unrejected
            // card is harmless.
            return JsonObject(body - "rejection")
        }
        return body
    }

    /** Fake mode has no image bytes to fetch. */
    override suspend fun fetchBytes(urlOrPath: String): ByteArray? = null

    /** Fake mode has no image to hand over. */
    override suspend fun imageModel(urlOrPath: String): Any? = null

    /**
     * Changed sets a new status and notice and keeps the card's actions only when keep is true.
     * Removed drops the card with a message. Untouched leaves it as it is.
     */
    private interface Outcome {
        data class Changed(
            val status: String,
            val notice: String?,
            val keep: Boolean = false,
        ) : Outcome {
            /** The card's actions if they are kept, otherwise none. */
            fun keepActions(card: Card): List<CardAction> = if (keep) card.actions else emptyList()
        }

        data class Removed(val message: String) : Outcome

        data object Untouched : Outcome
    }
}
