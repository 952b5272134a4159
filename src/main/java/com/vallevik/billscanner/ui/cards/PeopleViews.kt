/*
 * Turns the JSON body of people-related cards into Compose text and key-value rows: users and
 * invites, members, roles, user drafts, company joining, join requests, named items, the company,
 * and people. Each view reads fields through the private text and flag helpers, so a missing,
 * null, blank or wrongly typed field counts as absent or false rather than failing. Arrays are
 * filtered to their object entries, so malformed entries are skipped without an error. The views
 * keep no state. Besides the card, they draw on catalogue(card) for roles, on card.asForm() for
 * the company view, and on LocalOpenCard for people rows.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** An optional text field; blanks and absent keys read the same. */
private fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive).takeUnless { it is JsonNull }?.content?.ifBlank { null }

/** A boolean field that may be missing; absent reads as false. */
private fun JsonObject.flag(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull == true

/** A fallback for a status label we did not receive, worded for a person to read. */
private fun statusWords(status: String?): String? =
    when (status) {
        "active" -> "Active"
        "disabled" -> "Disabled"
        "pending" -> "Awaiting approval"
        else -> status
    }

// ---- users -----------------------------------------------------------------

/**
 * The people list. Only the pending invites are drawn here, under a label.
 */
@Composable
internal fun UsersBodyView(card: Card) {
    val body = card.body
    // A missing or non-array pending_invites becomes an empty list, so the early return below
    // draws nothing at all, not even the section label.
    val invites = (body["pending_invites"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    if (invites.isEmpty()) return

    SectionLabel("Invited, not signed in yet")
    // A divider goes only between invites, never above the first.
    invites.forEachIndexed { index, invite ->
        if (index > 0) HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Column(Modifier.fillMaxWidth()) {
            // The heading falls back from the name to the email, and then to an empty string when
            // neither is readable.
            Text(
                text = invite.text("name") ?: invite.text("email").orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The email is given to the Email row only when a name took the heading; otherwise the
            // email is already the heading. For example, an invite with only an email shows it
            // once, as the heading, and the Email row gets null.
            KeyValueRow("Email", invite.text("email").takeIf { invite.text("name") != null })
            KeyValueRow("Job title", invite.text("job_title"))
            KeyValueRow("Department", invite.text("department"))
            KeyValueRow("Role", invite.text("role"))
        }
    }
}

/**
 * One member's details. The "This is you" marker shows only when the you field reads as true;
 * absent or null means no marker.
 */
@Composable
internal fun MemberBodyView(card: Card) {
    val body = card.body
    if (body.flag("you")) {
        Text(
            text = "This is you",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    KeyValueRow("Email", body.text("email"))
    KeyValueRow("Job title", body.text("job_title"))
    KeyValueRow("Department", body.text("department"))
    KeyValueRow("Role", body.text("role"))
    // A status_label sent in the body wins. Otherwise the status code goes through statusWords, so
    // "pending" shows as "Awaiting approval" and an unknown code shows as it is.
    KeyValueRow("Status", body.text("status_label") ?: statusWords(body.text("status")))
    KeyValueRow("Last signed in", body.text("last_sign_in_at"))
}

// ---- roles -----------------------------------------------------------------

@Composable
internal fun RolesBodyView(card: Card) {
    val body = card.body
    // Only the number of catalogue entries is used here. The sentence is left out when the
    // catalogue is empty.
    val catalogueSize = catalogue(card).size
    if (catalogueSize > 0) {
        Text(
            text = "A role is a name and a checklist of $catalogueSize permissions.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    (body["roles"] as? JsonArray)?.let { KeyValueRow("Roles", it.size.toString()) }
}

@Composable
internal fun RoleBodyView(card: Card) {
    val body = card.body
    (body["in_use"] as? JsonPrimitive)?.intOrNull?.let {
        KeyValueRow("People with it", it.toString())
    }
    // An admin role stops here and lists no permissions, even if the body carries some.
    if (body.flag("admin")) {
        Text("Every permission, always.", style = MaterialTheme.typography.bodyMedium)
        return
    }

    // Non-primitive entries are dropped, and the set removes duplicate codes.
    val granted = (body["permissions"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.content }
        .toSet()
    val catalogue = catalogue(card)
    // With nothing granted, the view says so and skips both the catalogue listing and the
    // unknown-code listing.
    if (granted.isEmpty()) {
        Text("No permissions.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    // Catalogue entries are keyed by code and hold a label (first) and a group (second). Granted
    // entries are grouped by group in catalogue order, and a null group draws its labels with no
    // heading. For example, codes a→("Approve", "Bills") and b→("View", "Bills") give one Bills
    // heading with two bullets.
    catalogue.filterKeys { it in granted }
        .entries
        .groupBy({ it.value.second }, { it.value.first })
        .forEach { (group, labels) ->
            if (group != null) SectionLabel(group)
            labels.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
        }
    // A code this app does not know yet stays visible rather than disappearing.
    (granted - catalogue.keys).forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
}

/** The people in a user draft, each with its details. */
@Composable
internal fun UserDraftBodyView(card: Card) {
    val body = card.body
    body.text("note")?.let {
        Text(
            text = it,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // Each person gets a divider, including the first, whose wider gap sets the list apart from
    // the note above.
    val people = (body["people"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    people.forEachIndexed { index, person ->
        HorizontalDivider(Modifier.padding(vertical = if (index == 0) 8.dp else 4.dp))
        Text(
            text = person.text("name") ?: person.text("email").orEmpty(),
            style = MaterialTheme.typography.titleSmall,
        )
        KeyValueRow("Email", person.text("email"))
        KeyValueRow("Job title", person.text("job_title"))
        KeyValueRow("Department", person.text("department"))
        // A guessed role is labelled as one.
        val role = person.text("role")
        // The guess suffix is added only when a role exists and role_guessed reads as true. For
        // example, a guessed "Admin" shows as "Admin (a guess: check it)".
        KeyValueRow(
            "Role",
            if (role == null || !person.flag("role_guessed")) {
                role
            } else {
                "$role (a guess: check it)"
            },
        )
    }
}

// ---- joining a company -----------------------------------------------------

@Composable
internal fun CompanyJoinBodyView(card: Card) {
    val body = card.body
    // Companies whose name is missing or blank are dropped, so they never appear as bullets.
    val open = (body["companies"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonObject)?.text("name") }
    // The heading and bullets appear only when at least one name survived. The company-code hint
    // below is always drawn.
    if (open.isNotEmpty()) {
        val domain = body.text("domain")
        Text(
            text = if (domain == null) "Open to you:" else "Open to $domain:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        open.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
    }
    Text(
        text = "Or ask your company's admin for its company code.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** A join request that is still waiting. */
@Composable
internal fun JoinWaitingBodyView(card: Card) {
    val body = card.body
    // The label line is drawn only when a non-blank label is present.
    body.text("label")?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
    KeyValueRow("Asked", body.text("requested_at"))
    KeyValueRow("Note from the admin", body.text("note"))
}

/**
 * One join request. The department is shown as the person typed it.
 */
@Composable
internal fun JoinRequestBodyView(card: Card) {
    val body = card.body
    KeyValueRow("Email", body.text("email"))
    KeyValueRow("Job title", body.text("job_title"))
    KeyValueRow("Department, as typed", body.text("department"))
    KeyValueRow("Asked", body.text("requested_at"))
    // The facts line is drawn only when at least one of the two facts is known.
    requestFacts(body)?.let {
        Text(
            text = it,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** What is known about the address. Absence reads as absence. */
private fun JsonObject.requestFactState(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/**
 * Builds one line from two three-state facts. Unlike flag, an absent or non-boolean value stays
 * unknown and adds nothing, rather than reading as false. For example, domain_matches true and
 * email_verified false give "Email matches the company's domain · email not confirmed".
 */
private fun requestFacts(body: JsonObject): String? {
    val parts = listOfNotNull(
        when (body.requestFactState("domain_matches")) {
            true -> "Email matches the company's domain"
            false -> "Email is not on the company's domain"
            null -> null
        },
        when (body.requestFactState("email_verified")) {
            true -> "email confirmed"
            false -> "email not confirmed"
            null -> null
        },
    )
    // When both facts are unknown there is no text, and null tells the callers to draw nothing.
    return parts.joinToString(" · ").ifEmpty { null }
}

@Composable
internal fun JoinRequestsBodyView(card: Card) {
    val body = card.body
    val requests = (body["requests"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    // Shows an empty-state line instead of the list when the array is missing, empty, or holds no
    // objects.
    if (requests.isEmpty()) {
        Text("Nobody is waiting.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    // Each request repeats the rows of JoinRequestBodyView under a name-or-email heading, with
    // dividers only between requests.
    requests.forEachIndexed { index, request ->
        if (index > 0) HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Text(
            text = request.text("name") ?: request.text("email").orEmpty(),
            style = MaterialTheme.typography.titleSmall,
        )
        KeyValueRow("Email", request.text("email"))
        KeyValueRow("Job title", request.text("job_title"))
        KeyValueRow("Department, as typed", request.text("department"))
        KeyValueRow("Asked", request.text("requested_at"))
        requestFacts(request)?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// ---- named items -----------------------------------------------------------

@Composable
internal fun ListOfNamedBodyView(
    card: Card,
    noun: String,
) {
    val body = card.body
    val items = (body["items"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    // Only items whose active field reads as true are counted. Missing active counts as not in
    // use.
    val inUse = items.count { it.flag("active") }
    Text(
        text = if (items.isEmpty()) {
            "None yet. Bills without one are Unknown."
        } else {
            "$inUse in use. Bills without one are Unknown."
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The count row gets null when there are no items, leaving the "None yet" sentence to carry
    // that fact.
    KeyValueRow(noun, if (items.isEmpty()) null else items.size.toString())
}

@Composable
internal fun NamedItemBodyView(card: Card) {
    val body = card.body
    // A missing active field shows as "Retired", because flag reads absent as false.
    KeyValueRow("In use", if (body.flag("active")) "Yes" else "Retired")
    (body["bills"] as? JsonPrimitive)?.intOrNull?.let { KeyValueRow("Bills", it.toString()) }
    KeyValueRow("Odoo analytic account", body.text("odoo_analytic_id"))
}

// ---- company and people ----------------------------------------------------

/** The company's settings as they stand; a company card in form shape is edited in place. */
@Composable
internal fun CompanyBodyView(card: Card, onAction: (Card, CardAction, JsonObject?) -> Unit) {
    // A form-shaped company card is handed entirely to GenericFormBodyView, so onAction is used
    // only on that path.
    if (card.asForm() != null) return GenericFormBodyView(card, onAction)
    val body = card.body
    KeyValueRow("Name", body.text("name"))
    KeyValueRow("Approval", approvalModeWords(body.text("approval_mode")))
    // The number of Odoo accounts is shown only when it is positive; zero passes null.
    KeyValueRow("Odoo accounts", odooAccountLabels(body).size.takeIf { it > 0 }?.toString())
}

/** One person's row; tapping it opens their own card when a host can open cards. */
@Composable
private fun PersonRow(person: JsonObject) {
    // Without a host that can open cards, the name is plain text and not clickable.
    val open = LocalOpenCard.current
    // card_id is used as it is. Otherwise id gets a "person:" prefix after one existing prefix is
    // removed, so both "7" and "person:7" become "person:7".
    val id = person.text("card_id") ?: person.text("id")?.let { "person:" + it.removePrefix("person:") }
    Text(
        text = person.text("name") ?: person.text("email").orEmpty(),
        style = MaterialTheme.typography.titleSmall,
        modifier = if (open != null && id != null) Modifier.clickable { open(id) } else Modifier,
    )
    KeyValueRow("Job title", person.text("job_title"))
    KeyValueRow("Department", person.text("department"))
}

/** The company's people, each opening their own card. */
@Composable
internal fun PeopleBodyView(card: Card) {
    val body = card.body
    val people = (body["people"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    // The empty-state line is followed by a loop that then draws nothing.
    if (people.isEmpty()) Text("Nobody yet.", style = MaterialTheme.typography.bodyMedium)
    people.forEachIndexed { index, person ->
        if (index > 0) HorizontalDivider(Modifier.padding(vertical = 4.dp))
        PersonRow(person)
    }
}

@Composable
internal fun PersonBodyView(card: Card) {
    val body = card.body
    KeyValueRow("Email", body.text("email"))
    KeyValueRow("Phone", body.text("phone"))
    KeyValueRow("Job title", body.text("job_title"))
    KeyValueRow("Department", body.text("department"))
    KeyValueRow("Reports to", body.text("manager"))
    // Status uses the same precedence as MemberBodyView: the label first, then statusWords on the
    // code.
    KeyValueRow("Status", body.text("status_label") ?: statusWords(body.text("status")))
}

/** A proposed change to a person: each field from what it was to what it becomes. */
@Composable
internal fun PersonChangeBodyView(card: Card) {
    val body = card.body
    body.text("note")?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    (body["changes"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().forEach { change ->
        val from = change.text("from")
        // The row label falls back from label to the raw field name. With no old value only the
        // new one shows; otherwise both show with an arrow, and a missing new value leaves it
        // blank, as in "Sales → ".
        KeyValueRow(
            change.text("label") ?: change.text("field").orEmpty(),
            if (from == null) change.text("to") else "$from → ${change.text("to").orEmpty()}",
        )
    }
}

/** People read from what was asked or sent in a conversation; drawn like a user draft. */
@Composable
internal fun PeopleIntakeBodyView(card: Card) = UserDraftBodyView(card)
