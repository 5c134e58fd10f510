/*
 * Stores a string-to-JsonElement map as one JSON object in the file "simple_store". The eager
 * StateFlow loads it as soon as the store is built, so value is filled early. The empty map is
 * written as a zero-byte file, and a zero-byte file is read back as the empty map. updateKey
 * changes one entry inside a DataStore update, so concurrent edits are applied one after another.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.Serializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class SimpleDataStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
) : PrimaveraDataStore<Map<String, JsonElement>>(

    context = context,
    fileName = "simple_store",
    serializer = object : Serializer<Map<String, JsonElement>> {

        private val mapSerializer: KSerializer<Map<String, JsonElement>> =
            json.serializersModule.serializer<Map<String, JsonElement>>()

        override val defaultValue: Map<String, JsonElement> = emptyMap()

        override suspend fun readFrom(inputStream: InputStream): Map<String, JsonElement> {
            val bytes = inputStream.readBytes()
            // A zero-byte file occurs both when AppDataStore has just created the file and after
            // an empty map was written, and it must not reach the JSON parser.
            if (bytes.isEmpty()) {
                return defaultValue
            }
            // Non-empty text that is not a JSON object makes decodeFromString throw, which fails
            // the DataStore read.
            return json.decodeFromString(mapSerializer, String(bytes, Charsets.UTF_8))
        }

        override suspend fun writeTo(
            mutable: Map<String, JsonElement>,
            outputStream: OutputStream
        ) {
            // The default value is stored as an empty file
            if (mutable != defaultValue) {
                // toByteArray defaults to UTF-8, which matches the decoding in readFrom.
                outputStream.write(
                    json.encodeToString(mapSerializer, mutable).toByteArray()
                )
            }
        }
    },

    defaultValue = emptyMap(),

    scope = scope,

    sharingStarted = SharingStarted.Eagerly,
) {

    // updater receives the current entry, or null when the key is absent, and its result is
    // stored. For example, if "n" is missing, updater(null) might return 1, and the map gains "n"
    // with the value 1.
    suspend fun updateKey(
        key: String,
        updater: (JsonElement?) -> JsonElement
    ) {
        updateData { current ->
            current.toMutableMap().apply {
                this[key] = updater(this[key])
            }
        }
    }
}
