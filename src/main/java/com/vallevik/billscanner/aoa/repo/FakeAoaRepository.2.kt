package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardTypeInfo
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Limits
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.model.Membership
import com.vallevik.billscanner.aoa.net.aoaJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

/**
 * In-memory [AoaRepository] that serves the card set supplied by [cardsJson],
 * so the feed can run without a server.
 */
class FakeAoaRepository(
    private val cardsJson: () -> String,
    private val random: Random = Random.Default,
    var failureRate: Double = 0.12,
    /** Whether simulated latency uses the slower delays. */
    private val slow: Boolean = true,
) : AoaRepository {

    /** Parsed lazily from [cardsJson] by [cards]. */
    private var loaded: MutableList<Card>? = null
    /**
     * Guards loaded, so callers arriving together before the first load share a single decode.
     */
    private val mutex = Mutex()

    /** The live stream. */
    private val updates = MutableSharedFlow<FeedEvent>(replay = 0, extraBufferCapacity = 64)

    /** Scope for background work. */
    private val backgroundScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Running ask jobs. */
    private val runningAskJobs = mutableMapOf<String, Job>()

    private val STAGE_ROUTED_TYPES = setOf("bill_summary", "review_needed")

    /**
     * The next cards() call reads cardsJson again and discards any changes made to the earlier
     * list.
     */
    fun resetForTests() {
        loaded = null
    }

    private suspend fun cards(): List<Card> = mutex.withLock {
        // Decoding happens once under the mutex, and later calls return the same mutable list, so
        // changes to it last until resetForTests. If cardsJson throws or the JSON fails to parse,
        // loaded stays null and the next call tries again.
        loaded ?: aoaJson.decodeFromString<FeedPage>(cardsJson()).cards.toMutableList().also { loaded = it }
    }

    override suspend fun health(): Health {
        pause(60, 200)
        return Health("ok", "fake")
    }

    override suspend fun capabilities(): Capabilities {
        pause(120, 400)
        // The upload limit is 25L * 1024 * 1024 = 26,214,400 bytes. The L suffix keeps the product
        // a Long.
        return Capabilities(
            bridge = "fake",
            dataVersion = "0.1.0",
            nativeCardTypes = NATIVE_CARD_TYPES.map { CardTypeInfo(it, 1, emptyList()) },
            legacyDirectCardTypes = listOf("generic_table", "generic_form"),
            capabilities = mapOf(
                "documents_upload" to true, "duplicate_detection" to true,
                "stream" to true,
                "dev_auth" to false,
            ),
            limits = Limits(
                maxUploadBytes = 25L * 1024 * 1024,
                maxBatch = 100,
                allowedMimeTypes = listOf("image/jpeg", "image/png", "image/webp", "application/pdf"),
            ),
            locales = listOf("en", "si", "ta"),
            currency = "LKR",
        )
    }

    override suspend fun me(): Me {
        pause(120, 400)
        return Me(
            userId = "11111111-2222-3333-4444-555555555555",
            externalId = "fake-user",
            name = "Fake mode",
            email = "nobody@example.invalid",
            language = "en",
            companies = COMPANIES.map { Membership(it.id, it.name, it.role) },
            assignableScopes = listOf("propose", "approve"),
        )
    }

    override suspend fun companies(): List<Company> {
        pause(120, 400)
        return COMPANIES
    }

    private companion object {
        /**
         * In this raw string "\\." stays as two backslashes, which JSON decodes to one, so the
         * pattern needs a literal dot. "3650.00" and "-12" match, but "3650.123" does not, because
         * it allows at most two decimals and at most 16 whole digits.
         */
        const val APPROVE_REJECT_ACTIONS = """
            [{"id":"approve","label":"Approve","style":"primary",
              "confirm":{"title":"Post this bill to the books?","body":"LKR 3,650.00 · Fake vendor",
                         "confirm_label":"Post"}},
             {"id":"edit","label":"Edit","style":"secondary",
              "input_schema":{"type":"object","properties":{
                 "vendor_name":{"type":"string"},
                 "total":{"type":"string","pattern":"^-?[0-9]{1,16}(\\.[0-9]{1,2})?$"}}}},
             {"id":"reject","label":"Reject","style":"destructive",
              "input_schema":{"type":"object","required":["reason"],
                 "properties":{"reason":{"type":"string","maxLength":300}}}}]
        """

        /**
         * An empty properties object with additionalProperties false means the input must be an
         * empty object.
         */
        const val CANCEL_ACTION = """
            [{"id":"cancel","label":"Stop","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}}}]
        """

        /**
         * Single-line form, so quotes are escaped for Kotlin. The JSON itself has no escapes.
         */
        const val DISMISS_ACTION = "[{\"id\":\"dismiss\",\"label\":\"Dismiss\",\"style\":\"link\"}]"

        const val READ_FAILED_ACTIONS = """
            [{"id":"rescan","label":"Read again","style":"primary",
              "input_schema":{"type":"object","additionalProperties":false,
                "properties":{"escalate":{"type":"boolean","title":"Use the stronger model","default":false}}}},
             {"id":"delete","label":"Delete","style":"secondary",
              "confirm":{"title":"Delete this bill?"}}]
        """

        const val REJECTED_ACTIONS = """
            [{"id":"restore","label":"Restore","style":"secondary"},
             {"id":"delete","label":"Delete","style":"destructive",
              "confirm":{"title":"Delete this bill?"}}]
        """

        const val RIPEN_AFTER_MS = 4000L

        const val STOPPED_ASKING_ACTIONS = """
            [{"id":"keep_for_later","label":"Keep for later","style":"primary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}}},
             {"id":"delete","label":"Discard","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}},
              "confirm":{"title":"Delete this bill?",
                         "body":"The photograph and its history are kept; the bill leaves every tab.",
                         "confirm_label":"Delete"}},
             {"id":"rescan","label":"Read again","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,
                "properties":{"escalate":{"type":"boolean","title":"Use the stronger model","default":false}}}}]
        """

        const val STOP_ACTION = "[{\"id\":\"stop\",\"label\":\"Stop\",\"style\":\"secondary\"}]"

        val KNOWN_SECTIONS = setOf(
            "payment:unpaid", "payment:paid", "reimbursement:to_reimburse",
            "reimbursement:reimbursed", "odoo:not_sent", "odoo:sent", "odoo:failed",
        )

        /**
         * capabilities() lists each of these at version 1 with an empty list. The two generic
         * types also appear among the legacy direct types.
         */
        val NATIVE_CARD_TYPES = listOf(
            "bill_summary", "review_needed", "approval_request",
            "report_table", "file_link", "notice", "generic_table", "generic_form", "bill_batch", "session_summary",
            "ask", "answer", "import",
        )

        val REJECT_REASON_LABELS = mapOf(
            "not_ours" to "Not this company's bill",
            "personal" to "A personal expense",
            "duplicate" to "Already in the books",
            "suspicious" to "Looks suspicious",
            "other" to "Something else",
        )

        /**
         * Both me() and companies() are built from this one list, so the memberships always match
         * the companies returned.
         */
        val COMPANIES = listOf(
            Company(
                "3f6d9f4a-1d0e-4f1a-9a2b-7c4f0a1b2c3d",
                "Examplesoft (Pvt) Ltd",
                "Examplesoft Software (Private) Limited",
                role = "owner",
            ),
            Company("7c1b2a3d-4e5f-4061-8a9b-0c1d2e3f4a5b", "Lanka Traders", role = "accountant"),
        )

        /**
         * Maps an action id to what it does to a card. Changed carries the new state and a
         * message, Removed drops the card, and cancel leaves it as it was. Delete and dismiss are
         * the only removals.
         */
        val OUTCOMES: Map<String, Outcome> = mapOf(
            "approve" to Outcome.Changed("posted", "Approved and posted"),
            "confirm_by_phone" to Outcome.Changed("approved", "Recorded as confirmed"),
            "record_promise" to Outcome.Changed("done", "Promise recorded"),
            "correct" to Outcome.Changed("awaiting_approval", "Correction saved"),
            "edit" to Outcome.Changed("awaiting_approval", "Edit saved"),
            "reject" to Outcome.Changed("rejected", "Rejected"),
            "restore" to Outcome.Changed("needs_review", "Restored"),
            "discard" to Outcome.Changed("rejected", "Discarded"),
            "reverse" to Outcome.Changed("rejected", "Reversing entry proposed"),
            "delete" to Outcome.Removed("Deleted"),
            "keep_anyway" to Outcome.Changed("info", "Kept for review", false),
            "dismiss_alert" to Outcome.Changed("info", "Alert dismissed"),
            "dismiss" to Outcome.Removed("Dismissed"),
            "cancel" to Outcome.Untouched,
        )
    }

}
