package com.vallevik.billscanner.ui.scan

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The department/project pick-lists for a scan. Ids are strings; an entry
 * without a name falls back to its id.
 */
data class ScanOptions(
    /** id → name pairs. */
    val departments: List<Pair<String, String>>,
    val projects: List<Pair<String, String>>,
    /** The default department's id, if any. */
    val defaultDepartmentId: String?,
) {
    /** The default department's display name, or null if it isn't in the list. */
    val defaultDepartmentName: String?
        get() = departments.firstOrNull { it.first == defaultDepartmentId }?.second

    companion object {
        private fun fromList(
            json: JsonObject,
            key: String,
        ): List<Pair<String, String>> {
            // A missing key or a non-array value yields an empty list, not an error.
            val rows = json[key] as? JsonArray ?: return emptyList()
            // Non-object items are skipped, so one bad entry doesn't discard the rest.
            return rows.mapNotNull { item ->
                val obj = item as? JsonObject ?: return@mapNotNull null
                // JsonNull is itself a JsonPrimitive whose content is the text "null", so
                // filtering it drops rows with a null id instead of keeping an id of "null". Rows
                // with no id are dropped too.
                val id = (obj["id"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
                    ?: return@mapNotNull null
                val name = (obj["name"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: id
                id to name
            }
        }

        /** Parses a body of the form {department, project, default_department_id}. */
        fun from(body: JsonObject): ScanOptions =
            ScanOptions(
                departments = fromList(body, "department"),
                projects = fromList(body, "project"),
                defaultDepartmentId =
                    (body["default_department_id"] as? JsonPrimitive)
                        ?.takeIf { it !is JsonNull }?.content,
            )
    }
}
