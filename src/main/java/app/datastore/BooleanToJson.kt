/*
 * Converts a Boolean into a JSON primitive for storage.
 */
package app.datastore

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal val BooleanToJson: (Boolean) -> JsonElement = { JsonPrimitive(it) }
