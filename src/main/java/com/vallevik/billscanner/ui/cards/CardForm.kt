package com.vallevik.billscanner.ui.cards

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.GenericFormBody
import com.vallevik.billscanner.aoa.model.ReviewNeededBody
import com.vallevik.billscanner.aoa.net.aoaJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The pure part of the form layer: which fields a card asks for, how input is
 * checked, and how values become a reply body.
 */

/** Schema flag on a property the form does not show; its `default` is sent back as it came. */
const val CARRIED_KEY = "x-aoa-carried"

const val ENGLISH_NAME = "name_english"

/** A choice label longer than this is split into a name and its explanation. */
private const val EXPLAINED_FROM = 40

/** The longest name part a choice label may have and still be split. */
private const val NAME_AT_MOST = 40

const val WRITTEN_NAME = "name_as_written"

fun formFieldsOf(body: GenericFormBody): List<FormField> =
    body.fields.map { field ->
        FormField(
            name = field.name,
            label = field.label.ifBlank { field.name },
            kind = kindOf(field.type),
            initial = field.value,
            required = field.required,
            placeholder = field.placeholder,
            help = field.help,
            currency = field.currency,
            options = field.options.map {
                // A blank option label falls back to its value.
                FormOption(it.value, it.label.ifBlank { it.value })
            },
        )
    }

/**
 * Any type not listed, including a missing one, is shown as TEXT.
 */
private fun kindOf(wire: String): FieldKind =
    when (wire) {
        "number" -> FieldKind.NUMBER
        "textarea" -> FieldKind.TEXTAREA
        "select" -> FieldKind.SELECT
        "multiselect" -> FieldKind.MULTISELECT
        "date" -> FieldKind.DATE
        "boolean" -> FieldKind.BOOLEAN
        "money" -> FieldKind.MONEY
        else -> FieldKind.TEXT
    }

/**
 * The fields a JSON Schema asks for, filled in from what the card's own body
 * already says about them.
 */
fun formFieldsOf(schema: JsonObject?, card: Card? = null): List<FormField> {
    val properties = schema?.get("properties") as? JsonObject ?: return emptyList()
    // A `required` entry that is not a primitive makes `jsonPrimitive` throw.
    val required = (schema?.get("required") as? JsonArray)
        ?.map { it.jsonPrimitive.content }.orEmpty()
    val known = card?.let { knownFields(it) }.orEmpty()
    // Read once, not per option.
    val labels = codeLabels(card)

    return properties.flatMap { (key, value) ->
        val field = known[key]
        val property = value as? JsonObject
        val items = property?.get("items") as? JsonObject
        // Branch order matters. Carried and non-object properties give no field. With a `card_ids`
        // property, an enum array skips the checklist and reaches the row branch, which gives
        // nothing when its items have no `properties`.
        when {
            property == null || property.isCarried() -> emptyList()

            // A nested object: its fields, nested under this key in the reply.
            typeOf(property) == "object" && property["properties"] is JsonObject ->
                formFieldsOf(property, card).map { it.copy(group = key) }

            // An open object: one field for each field the card's body knows.
            typeOf(property) == "object" && property["additionalProperties"] is JsonObject ->
                known.values.map { f ->
                    FormField(
                        name = f.name,
                        label = f.label,
                        kind = kindOf(f.inputType),
                        initial = f.suggested ?: f.value,
                        required = false,
                        help = f.problem,
                        options = f.options.map { FormOption(it, it) },
                        group = key,
                        confidence = f.confidence,
                    )
                }

            // An array of enum values: a set of items to tick.
            typeOf(property) == "array" && items != null && items["enum"] is JsonArray &&
                !properties.containsKey("card_ids") -> {
                // For each code, its catalogue group, or null when the entry has none.
                val allowed = catalogue(card).mapValues { it.value.second }
                listOf(
                    FormField(
                        name = key,
                        label = field?.label ?: (property["title"] as? JsonPrimitive)?.content ?: prettify(key),
                        kind = FieldKind.CHECKLIST,
                        initial = (property["default"] as? JsonArray)?.strings().orEmpty()
                            .joinToString(MULTI_SEPARATOR),
                        required = key in required,
                        help = (property["description"] as? JsonPrimitive)?.content,
                        options = choicesOf(items, labels)
                            .options.map { FormOption(it.value, it.label, allowed[it.value]) },
                    ),
                )
            }

            // Any other array: the item fields, asked once per row.
            typeOf(property) == "array" -> arrayFieldsOf(key, property, labels)

            else -> {
                val choices = choicesOf(property, labels)
                val type = typeOf(property)
                val format = (property["format"] as? JsonPrimitive)?.content
                val pattern = (property["pattern"] as? JsonPrimitive)?.content
                // Options win over the declared type, so an enum of numbers is a SELECT.
                val kind = when {
                    choices.options.isNotEmpty() -> FieldKind.SELECT
                    type == "boolean" -> FieldKind.BOOLEAN
                    type == "number" || type == "integer" -> FieldKind.NUMBER
                    format == "date" -> FieldKind.DATE
                    // A pattern with decimal places is read as money.
                    pattern?.contains("[0-9]{1,2}") == true -> FieldKind.MONEY
                    // A long allowed length gets a multi-line box.
                    ((property["maxLength"] as? JsonPrimitive)?.intOrNull ?: 0) > 120 -> FieldKind.TEXTAREA
                    else -> field?.let { kindOf(it.inputType) } ?: FieldKind.TEXT
                }
                listOf(
                    FormField(
                        name = key,
                        label = field?.label ?: (property["title"] as? JsonPrimitive)?.content ?: prettify(key),
                        kind = kind,
                        initial = field?.suggested ?: field?.value ?: defaultOf(property),
                        required = key in required,
                        help = (property["description"] as? JsonPrimitive)?.content ?: field?.problem,
                        // Without choices in the schema, the card body's own options are offered.
                        options = choices.options
                            .ifEmpty { field?.options.orEmpty().map { FormOption(it, it) } },
                        maxLength = (property["maxLength"] as? JsonPrimitive)?.intOrNull,
                        minLength = (property["minLength"] as? JsonPrimitive)?.intOrNull,
                        pattern = pattern,
                        numeric = type == "number" || type == "integer",
                        nullable = choices.nullable,
                        confidence = field?.confidence,
                    ),
                )
            }
        }
    }
}

/**
 * An array of objects, asked once per row: the item schema decides the
 * questions, the array's `default` decides the rows and their values.
 */
private fun arrayFieldsOf(
    arrayName: String,
    schema: JsonObject,
    labels: Map<String, String>,
): List<FormField> {
    val items = schema["items"] as? JsonObject ?: return emptyList()
    val itemProps = items["properties"] as? JsonObject ?: return emptyList()
    // The rows come only from `default`. Without it, the array asks nothing.
    val rows = schema["default"] as? JsonArray ?: emptyList()

    return rows.flatMapIndexed { index, element ->
        val row = element as? JsonObject ?: JsonObject(emptyMap())
        // Labels count from 1; `arrayIndex` stays 0-based for rebuilding the array.
        val lineNo = index + 1
        englishFirst(itemProps.entries).mapNotNull { (key, schemaValue) ->
            val property = schemaValue as? JsonObject ?: return@mapNotNull null
            val type = typeOf(property)
            val format = (property["format"] as? JsonPrimitive)?.content
            val pattern = (property["pattern"] as? JsonPrimitive)?.content
            // Only primitive cells fill a field; nested objects and arrays start empty.
            val current = (row[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
            val choices = choicesOf(property, labels)
            val kind = when {
                choices.options.isNotEmpty() -> FieldKind.SELECT
                type == "boolean" -> FieldKind.BOOLEAN
                type == "number" || type == "integer" -> FieldKind.NUMBER
                format == "date" -> FieldKind.DATE
                // The same test the flat field uses: a decimal pattern is money.
                pattern?.contains("[0-9]{1,2}") == true -> FieldKind.MONEY
                else -> FieldKind.TEXT
            }
            FormField(
                name = key,
                label = "Line $lineNo — ${(property["title"] as? JsonPrimitive)?.content ?: prettify(key)}",
                kind = kind,
                initial = current,
                required = false,
                options = choices.options,
                numeric = type == "number" || type == "integer",
                readOnly = type == "integer" && key == "line_no",
                nullable = choices.nullable,
                verbatim = key == WRITTEN_NAME,
                arrayGroup = arrayName,
                arrayIndex = index,
            )
        }
    }
}

/** Moves the English name ahead of the name as written when it comes after it. */
fun <V> englishFirst(entries: Collection<Map.Entry<String, V>>): List<Map.Entry<String, V>> {
    val list = entries.toMutableList()
    val asWritten = list.indexOfFirst { it.key == WRITTEN_NAME }
    val english = list.indexOfFirst { it.key == ENGLISH_NAME }
    // This runs only when both keys are present and the English name is later. Removing it first
    // does not shift `asWritten`, since it lies before. [a, name_as_written, b, name_english]
    // becomes [a, name_english, name_as_written, b].
    if (english > asWritten && asWritten >= 0) {
        list.add(asWritten, list.removeAt(english))
    }
    return list
}

/** Joins the values of a multi-value field into one string, and splits them again. */
const val MULTI_SEPARATOR: String = "\u001F"

/**
 * The options a property offers, from `oneOf` (`const`/`title`) or else from
 * `enum`, labelled from [labels], then `enumNames`, then the value itself.
 * A `null` among the enum values makes the choice nullable.
 */
fun choicesOf(property: JsonObject, labels: Map<String, String> = emptyMap()): Choices {
    val enumValues = (property["enum"] as? JsonArray).orEmpty()
    val enumerated = enumValues.mapNotNull {
        (it as? JsonPrimitive)?.takeUnless { primitive -> primitive is JsonNull }?.content
    }
    val titled = (property["oneOf"] as? JsonArray).orEmpty().mapNotNull { entry ->
        (entry as? JsonObject)?.let {
            val value = (it["const"] as? JsonPrimitive)?.takeUnless { primitive -> primitive is JsonNull }
                ?.content ?: return@mapNotNull null
            FormOption(value, (it["title"] as? JsonPrimitive)?.content ?: value)
        }
    }
    val names = (property["enumNames"] as? JsonArray).orEmpty().mapNotNull {
        (it as? JsonPrimitive)?.takeUnless { primitive -> primitive is JsonNull }?.content
    }
    // `oneOf` entries replace `enum` entirely, and [labels] apply only to enum values.
    val options = titled.ifEmpty {
        // `enumNames` are matched by position among the non-null enum values.
        enumerated.mapIndexed { i, value -> FormOption(value, labels[value] ?: names.getOrNull(i) ?: value) }
    }
    // Nullable needs at least one option and a JSON null in `enum`, even when the options came
    // from `oneOf`.
    return Choices(options, options.isNotEmpty() && enumValues.any { it is JsonNull })
}

/**
 * `value → words` for the codes a card's body names: its catalogue when it has
 * one, the approval modes on a company card, and always its Odoo accounts.
 */
fun codeLabels(card: Card?): Map<String, String> {
    val body = card?.body ?: return emptyMap()
    val fromCatalogue = catalogue(card).mapValues { it.value.first }
    // With `+`, an Odoo account label wins over a catalogue or approval label for the same code.
    if (fromCatalogue.isNotEmpty()) return fromCatalogue + odooAccountLabels(body)
    if (card?.type == "company") return APPROVAL_MODE_LABELS + odooAccountLabels(body)
    return odooAccountLabels(body)
}

/**
 * `key → (label, group)` from the body's `catalogue`, or from `permissions`
 * when there is no catalogue.
 */
fun catalogue(card: Card?): Map<String, Pair<String, String?>> {
    val body = card?.body ?: return emptyMap()
    // An empty `catalogue` array is still used; `permissions` is read only when `catalogue` is
    // absent or not an array.
    val entries = (body["catalogue"] as? JsonArray) ?: (body["permissions"] as? JsonArray)
        ?: return emptyMap()
    return entries.mapNotNull { element ->
        val entry = element as? JsonObject ?: return@mapNotNull null
        val code = (entry["key"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        code to (
            ((entry["label"] as? JsonPrimitive)?.contentOrNull ?: code) to
                (entry["group"] as? JsonPrimitive)?.contentOrNull
            )
    }.toMap()
}

/** The words for each approval mode. */
val APPROVAL_MODE_LABELS: Map<String, String> = mapOf(
    "two_step" to
        "Two steps (recommended): Confirm a scanned bill, then someone approves it under To approve.",
    "one_step" to
        "One step: Confirm also approves. The bill goes straight to Approved.",
)

/**
 * `code → "code name"` for the Odoo accounts in the body, read from
 * `odoo_accounts` or else from `odoo.accounts`.
 */
fun odooAccountLabels(body: JsonObject): Map<String, String> {
    val accounts = (body["odoo_accounts"] as? JsonArray)
        ?: (body["odoo"] as? JsonObject)?.get("accounts") as? JsonArray
        ?: return emptyMap()
    return accounts.mapNotNull { element ->
        val account = element as? JsonObject ?: return@mapNotNull null
        val code = (account["code"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
            ?: return@mapNotNull null
        val name = (account["name"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
        code to (if (name.isNullOrBlank()) code else "$code $name")
    }.toMap()
}

/**
 * Splits a long "name: explanation" label into its name and its explanation;
 * a short label, or one whose name part is too long, stays whole.
 */
fun splitChoiceLabel(label: String): Pair<String, String?> {
    val at = label.indexOf(": ")
    // `at` must be at least 1, so a label starting with ": " stays whole. "Two steps
    // (recommended): Confirm a scanned bill, …" splits at 23 into "Two steps (recommended)" and
    // the rest.
    if (label.length > EXPLAINED_FROM && at in 1..NAME_AT_MOST) {
        // An explanation that is blank after trimming becomes null.
        return label.substring(0, at) to label.substring(at + 2).trim().ifEmpty { null }
    }
    return label to null
}

/** The approval mode in words, or null when there is none. */
fun approvalModeWords(mode: String?): String? = when (mode) {
    "one_step" -> "one step (Confirm also approves)"
    "two_step" -> "two steps"
    "" -> null
    // "" and null both give null; any other mode has its underscores turned into spaces.
    null -> null
    else -> mode.replace('_', ' ')
}

/** Field key → error message, for every field whose value would be refused. */
fun validate(fields: List<FormField>, values: Map<String, String>): Map<String, String> {
    val errors = mutableMapOf<String, String>()
    for (field in fields) {
        // Values are looked up by `key`, but the payload is written under `name`. Each field gets
        // at most one error: the first check that fails.
        val raw = values[field.key].orEmpty().trim()
        // An unticked box is an answer, so a BOOLEAN is never "Needed".
        if (raw.isEmpty() && field.required && field.kind != FieldKind.BOOLEAN) {
            errors[field.key] = "Needed"
            continue
        }
        if (raw.isEmpty()) continue
        val maxLength = field.maxLength
        if (maxLength != null && raw.length > maxLength) {
            errors[field.key] = "At most $maxLength characters"
            continue
        }
        val minLength = field.minLength
        if (minLength != null && raw.length < minLength) {
            errors[field.key] = "At least $minLength characters"
            continue
        }
        when (field.kind) {
            // `matches` tests the whole string, but only its digit shape. A month or day that
            // cannot exist passes.
            FieldKind.DATE -> if (!DATE_PATTERN.matches(raw)) {
                errors[field.key] = "Write the date as YYYY-MM-DD"
                continue
            }
            // This accepts signs, decimals and exponents, such as "-2.5" or "1e3".
            FieldKind.NUMBER -> if (raw.toDoubleOrNull() == null) {
                errors[field.key] = "Numbers only"
                continue
            }
            else -> {}
        }
        val pattern = field.pattern
        // A search, not an anchored match; a pattern that does not compile here is let through.
        if (pattern != null && runCatching { !Regex(pattern).containsMatchIn(raw) }.getOrDefault(false)) {
            errors[field.key] = "Not in the form the server expects"
            continue
        }
    }
    return errors
}

private val DATE_PATTERN = Regex("\\d{4}-\\d{2}-\\d{2}")

/**
 * Produce the reply body. Values are sent as their natural JSON types, and
 * grouped and row fields are nested back under their object or array.
 */
fun buildPayload(
    fields: List<FormField>,
    values: Map<String, String>,
): JsonObject {
    val flat = mutableMapOf<String, JsonElement>()
    val grouped = mutableMapOf<String, MutableMap<String, JsonElement>>()
    // array name → (row index → row fields)
    val rows = mutableMapOf<String, MutableMap<Int, MutableMap<String, JsonElement>>>()
    for (field in fields) {
        val raw = values[field.key]?.trim()
        // Order matters here. A BOOLEAN inside a group is still sent as true or false, and an
        // empty CHECKLIST inside a group is sent as null rather than `[]`.
        val element: JsonElement = when {
            // Checked or not: an unticked box is sent as false.
            field.kind == FieldKind.BOOLEAN -> JsonPrimitive(raw == "true")
            // An empty field inside a group is sent as null.
            raw.isNullOrEmpty() && field.group != null -> JsonNull
            // Clearing a nullable field that had a value sends null.
            raw.isNullOrEmpty() && field.nullable && !field.initial.isNullOrEmpty() -> JsonNull

            // An empty checklist is sent as `[]`: nothing ticked is an answer.
            field.kind == FieldKind.CHECKLIST ->
                JsonArray(raw.orEmpty().split(MULTI_SEPARATOR).filter { it.isNotEmpty() }.map(::JsonPrimitive))

            // Any other empty field is left out.
            raw.isNullOrEmpty() -> continue

            field.kind == FieldKind.MULTISELECT ->
                // Empty segments are dropped.
                JsonArray(raw.split(MULTI_SEPARATOR).filter { it.isNotEmpty() }.map(::JsonPrimitive))
            // A whole number if it parses as one, else a decimal, else the text as typed.
            field.numeric -> raw.toLongOrNull()?.let { JsonPrimitive(it) }
                ?: raw.toDoubleOrNull()?.let { JsonPrimitive(it) }
                ?: JsonPrimitive(raw)
            else -> JsonPrimitive(raw)
        }
        val rowIndex = field.arrayIndex
        val arrayKey = field.arrayGroup
        when {
            // A field in a row goes back into its row.
            arrayKey != null && rowIndex != null ->
                rows.getOrPut(arrayKey) { mutableMapOf() }.getOrPut(rowIndex) { mutableMapOf() }[field.name] = element

            // Row placement is checked first, so a field with both a row and a group goes into its
            // row.
            field.group != null ->
                grouped.getOrPut(field.group) { mutableMapOf() }[field.name] = element

            else -> flat[field.name] = element
        }
    }
    for ((group, fields) in grouped) {
        // A group object replaces any flat field with the same name.
        flat[group] = JsonObject(fields)
    }
    // Rows are written back in their original order.
    for ((array, rows) in rows) {
        // A row appears only if at least one of its fields produced a value, and rows are ordered
        // by `arrayIndex`. A flat or grouped field with the same name as the array is overwritten.
        flat[array] = JsonArray(rows.entries.sortedBy { it.key }.map { (_, row) -> JsonObject(row) })
    }
    return JsonObject(flat)
}

fun initialValues(fields: List<FormField>): Map<String, String> =
    fields.associate { field ->
        field.key to when (field.kind) {
            // Only "true" exactly gives true; "True" or "yes" gives false, matching the `==
            // "true"` test in [buildPayload].
            FieldKind.BOOLEAN -> (field.initial?.toBooleanStrictOrNull() ?: false).toString()
            else -> field.initial.orEmpty()
        }
    }

/**
 * "due_date" becomes "Due date".
 */
private fun prettify(name: String): String =
    name.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** The schema type; of a type list, the first one that is not "null". */
private fun typeOf(property: JsonObject): String? =
    when (val type = property["type"]) {
        is JsonPrimitive -> type.content
        is JsonArray -> type.mapNotNull { (it as? JsonPrimitive)?.content }.firstOrNull { it != "null" }
        else -> null
    }

/**
 * Only a non-null primitive default is used; an object or array default gives no initial value.
 */
private fun defaultOf(property: JsonObject): String? =
    (property["default"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/**
 * A JsonNull element is a JsonPrimitive whose content is "null", so it is kept as that text.
 */
fun JsonArray.strings(): List<String> =
    mapNotNull { (it as? JsonPrimitive)?.content }

fun JsonPrimitive.asBoolean(): Boolean =
    booleanOrNull ?: (content == "true")

fun JsonObject.isCarried(): Boolean =
    (this[CARRIED_KEY] as? JsonPrimitive)?.booleanOrNull == true

/**
 * Adds the `default` of every carried property to the reply, unless the
 * reply already has that key.
 */
fun withCarried(schema: JsonObject?, payload: JsonObject?): JsonObject? {
    val properties = schema?.get("properties") as? JsonObject ?: return payload
    val defaults = properties.mapNotNull { (name, value) ->
        val spec = value as? JsonObject ?: return@mapNotNull null
        if (!spec.isCarried()) return@mapNotNull null
        // A carried property without `default` is skipped, but an explicit JSON null default is
        // sent as null.
        val default = spec["default"] ?: return@mapNotNull null
        name to default
    }.toMap()
    // With nothing carried, the payload is returned as it came, even when null.
    if (defaults.isEmpty()) return payload

    // A null payload with carried defaults becomes an object of just those defaults.
    val reply = payload ?: JsonObject(emptyMap())
    val missing = defaults.filterKeys { it !in reply }
    // `missing` holds no key of `reply`, so nothing is overwritten. Carried defaults come first in
    // key order, then the reply.
    return JsonObject(missing + reply)
}

/** What the card's own body already says about each field, keyed by field name. */
private fun knownFields(card: Card): Map<String, ReviewNeededBody.Field> =
    when (card.type) {
        "review_needed" -> runCatching {
            // A body that does not decode gives no known fields, not an error.
            aoaJson.decodeFromJsonElement(ReviewNeededBody.serializer(), card.body).fields
        }.getOrDefault(emptyList()).associateBy { it.name }

        "generic_form" -> runCatching {
            aoaJson.decodeFromJsonElement(GenericFormBody.serializer(), card.body).fields
        }.getOrDefault(emptyList()).associate {
            // Only the option values are kept; option labels are dropped.
            it.name to ReviewNeededBody.Field(
                it.name,
                it.label.ifBlank { it.name },
                it.value,
                inputType = it.type,
                options = it.options.map { option -> option.value },
            )
        }

        else -> emptyMap()
    }
