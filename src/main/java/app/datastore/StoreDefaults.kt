/*
 * Builds typed StoreValue handles over SimpleDataStore keys by pairing each key with a JSON
 * decoder and encoder, and defines the named keys on top of these builders.
 */
package app.datastore

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

fun SimpleDataStore.booleanStore(
    key: String,
    defaultValue: Boolean = false,
): StoreValue<Boolean> = StoreValue(
    store = this,
    key = key,
    toValue = { element -> element?.jsonPrimitive?.booleanOrNull ?: defaultValue },
    toElement = BooleanToJson,
)

fun SimpleDataStore.longListStore(
    key: String,
    defaultValue: List<Long> = emptyList(),
): StoreValue<List<Long>> = StoreValue(
    store = this,
    key = key,
    toValue = { element -> element?.jsonArray?.map { it.jsonPrimitive.long } ?: defaultValue },
    toElement = LongListToJson,
)

fun SimpleDataStore.hiddenNotes(): StoreValue<List<Long>> = longListStore("hidden_notes")

fun SimpleDataStore.whoCallsBanner(): StoreValue<Boolean> = booleanStore("who_calls_banner", true)
