/*
 * Encodes a list of Long values as a JSON array, keeping their order.
 */
package app.datastore

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

internal val LongListToJson: (List<Long>) -> JsonElement = { list ->
    buildJsonArray { list.forEach { add(it) } }
}
