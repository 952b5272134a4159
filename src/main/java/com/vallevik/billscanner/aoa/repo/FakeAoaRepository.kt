package com.vallevik.billscanner.aoa.repo

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * JsonNull's content is the text null, so it is mapped to a real null here.
 */
internal fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content
