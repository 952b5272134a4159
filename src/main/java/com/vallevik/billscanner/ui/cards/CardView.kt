package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.ApprovalRequestBody
import com.vallevik.billscanner.aoa.model.BillBatchBody
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FileLinkBody
import com.vallevik.billscanner.aoa.model.GenericFormBody
import com.vallevik.billscanner.aoa.model.NoticeBody
import com.vallevik.billscanner.aoa.model.OdooExportBody
import com.vallevik.billscanner.aoa.model.ReportTableBody
import com.vallevik.billscanner.aoa.model.ReviewNeededBody
import com.vallevik.billscanner.aoa.model.SessionSummaryBody
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.aoa.net.aoaJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/** Test tag on every rendered card. */
const val CARD_TAG = "card"

/** Optional callback that opens a card by its id; null unless a host provides one. */
val LocalOpenCard = compositionLocalOf<((String) -> Unit)?> { null }

/**
 * Renders one card: header, kind-specific body, source links and the actions the body
 * has not already drawn.
 */
@Composable
fun CardView(
    card: Card,
    onAction: (Card, CardAction, JsonObject?) -> Unit,
    onOpenSource: (SourceLink) -> Unit,
    modifier: Modifier = Modifier,
    onHideLocally: (Card) -> Unit = {},
    busyActionId: String? = null,
) {
    // The drawn-action set is parsed from the body only when the card's id or updatedAt changes,
    // so a body edited without a new updatedAt keeps the old set.
    val drawnActionIds = remember(card.id, card.updatedAt) { actionsDrawnInBody(card) }
    ElevatedCard(modifier = modifier.fillMaxWidth().testTag(CARD_TAG), shape = cardShape) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Weight 1 gives the header all remaining width, so the Hide button keeps its
                // natural size at the right.
                CardHeader(card, Modifier.weight(1f)) { PaymentChip(card) }
                // This checks whether the body decodes as a NoticeBody, whatever the card's type,
                // so the Hide button appears only when there is no server dismiss action and the
                // body says dismissible is true.
                if (canHideLocally(card)) {
                    TextButton(onClick = { onHideLocally(card) }) { Text("Hide") }
                }
            }

            Column(
                modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                CardBody(card, onAction)
            }

            SourceLinks(card.sourceLinks, onOpenSource, Modifier.padding(top = 4.dp))

            // Any action the body already rendered (e.g. a form's submit button) is excluded
            // here so it is shown only once; everything else renders below.
            val deferredActions = card.actions.filterNot { it.id in drawnActionIds }
            // The divider and bar appear only when some action is left, so a card whose only
            // action is its form submit has no empty footer.
            if (deferredActions.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                // The bar receives the whole card plus the drawn set rather than the filtered
                // list, so it must skip the same ids the check above excluded.
                CardActionBar(
                    card = card,
                    onAction = onAction,
                    busyActionId = busyActionId,
                    hide = drawnActionIds,
                )
            }
        }
    }
}

/**
 * Picks the body renderer by card type. Typed bodies that fail to parse fall back to the
 * plain table; unknown types render as a form when the body has a form shape, else as a table.
 */
@Composable
private fun CardBody(card: Card, onAction: (Card, CardAction, JsonObject?) -> Unit) {
    when (card.type) {
        "bill_summary" -> card.bodyOrNull(BillSummaryBody.serializer())
            ?.let { BillSummaryBodyView(it) } ?: GenericTableBodyView(card)

        "review_needed" -> card.bodyOrNull(ReviewNeededBody.serializer())
            ?.let { ReviewNeededBodyView(it) } ?: GenericTableBodyView(card)

        "approval_request" -> card.bodyOrNull(ApprovalRequestBody.serializer())
            ?.let { ApprovalRequestBodyView(it) } ?: GenericTableBodyView(card)

        "report_table" -> card.bodyOrNull(ReportTableBody.serializer())
            ?.let { ReportTableBodyView(it) } ?: GenericTableBodyView(card)

        "file_link" -> card.bodyOrNull(FileLinkBody.serializer())?.let { FileLinkBodyView(it) }
            ?: GenericTableBodyView(card)

        "notice" -> card.bodyOrNull(NoticeBody.serializer())
            ?.let { NoticeBodyView(it) } ?: GenericTableBodyView(card)

        "bill_batch" -> card.bodyOrNull(BillBatchBody.serializer())?.let { BillBatchBodyView(it) }
            ?: GenericTableBodyView(card)

        "session_summary" -> card.bodyOrNull(SessionSummaryBody.serializer())
            ?.let { SessionSummaryBodyView(it) } ?: GenericTableBodyView(card)

        "company" -> CompanyBodyView(card, onAction)

        "users" -> UsersBodyView(card)

        "member" -> MemberBodyView(card)

        "roles" -> RolesBodyView(card)

        "role" -> RoleBodyView(card)

        "user_draft" -> UserDraftBodyView(card)

        "company_join" -> CompanyJoinBodyView(card)

        "join_waiting" -> JoinWaitingBodyView(card)

        "join_request" -> JoinRequestBodyView(card)

        "join_requests" -> JoinRequestsBodyView(card)

        "departments" -> ListOfNamedBodyView(card, "Departments")

        "projects" -> ListOfNamedBodyView(card, "Projects")

        "department", "project" -> NamedItemBodyView(card)

        "people" -> PeopleBodyView(card)

        "person" -> PersonBodyView(card)

        "person_change" -> PersonChangeBodyView(card)

        "people_intake" -> PeopleIntakeBodyView(card)

        "odoo_export" -> card.bodyOrNull(OdooExportBody.serializer())
            ?.let { OdooExportBodyView(it) } ?: GenericTableBodyView(card)

        "generic_table" -> GenericTableBodyView(card)

        "generic_form" -> GenericFormBodyView(card, onAction)

        else -> if (card.asForm() != null) {
            // Reaching this branch means asForm() matched, with non-empty fields and a non-blank
            // submit id, so actionsDrawnInBody keeps this form's submit action out of the footer.
            GenericFormBodyView(card, onAction)
        } else {
            // Unknown types without a form shape, including bodies that match nothing, still show
            // as a plain table.
            GenericTableBodyView(card)
        }
    }
}

/**
 * The action id(s) a card's own body already renders inline (a form's submit button),
 * which [CardView] must not render again in its footer action bar.
 */
private fun actionsDrawnInBody(card: Card): Set<String> =
    setOfNotNull(card.asForm()?.submitActionId?.takeIf { it.isNotBlank() })

/**
 * A card is a user-facing "form" if its body has a non-empty `fields` list and a non-blank
 * `submit_action_id`.
 */
internal fun Card.asForm(): GenericFormBody? =
    bodyOrNull(GenericFormBody.serializer())
        ?.takeIf { it.fields.isNotEmpty() && it.submitActionId.isNotBlank() }

/**
 * Any decode failure, such as a missing field or a wrong type, becomes null here, so each caller
 * falls back to another renderer instead of throwing during composition.
 */
internal fun <T> Card.bodyOrNull(serializer: KSerializer<T>): T? =
    runCatching { aoaJson.decodeFromJsonElement(serializer, body) }.getOrNull()

@JvmName("bodyOrNullOf")
internal fun <T> bodyOrNull(card: Card, serializer: KSerializer<T>): T? = card.bodyOrNull(serializer)

/**
 * Local hiding applies only to dismissible notices; a card with a server `dismiss` action
 * is dismissed through that action instead.
 */
fun canHideLocally(card: Card): Boolean =
    card.actions.none { it.id == "dismiss" } &&
        (card.bodyOrNull(NoticeBody.serializer())?.dismissible == true)
