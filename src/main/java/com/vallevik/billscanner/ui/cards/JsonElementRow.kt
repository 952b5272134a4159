package com.vallevik.billscanner.ui.cards

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Wraps a [JsonElement], exposing it as an object or as the text of a non-null primitive. */
internal data class JsonElementRow(val element: JsonElement) {
    val obj: JsonObject? get() = element as? JsonObject
    /**
     * JsonNull is itself a JsonPrimitive, so it is excluded here; otherwise its content would come
     * back as the text "null".
     */
    val text: String? get() = (element as? JsonPrimitive)?.takeIf { it is JsonNull == false }?.content
}
