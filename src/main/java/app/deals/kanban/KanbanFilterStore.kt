/*
 * Stores a KanbanFilter as JSON in a datastore file named "filter_kanban", using a serializer
 * taken from the given Json's module. The write side skips the default filter and the read side
 * maps an empty file back to the default, so the two stay in step.
 */
package app.deals.kanban

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.PrimaveraDataStore
import co.quateto.deals.repository.KanbanFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

internal class KanbanFilterStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
) : PrimaveraDataStore<KanbanFilter>(
    context = context,
    fileName = "filter_kanban",
    serializer = object : Serializer<KanbanFilter> {
        /**
         * The serializer is looked up once per store from the Json instance's serializers module.
         */
        private val kSerializer = json.serializersModule.serializer<KanbanFilter>()
        override val defaultValue = KanbanFilter.default

        override suspend fun readFrom(input: InputStream): KanbanFilter {
            val bytes = input.readBytes()
            if (bytes.isEmpty()) return defaultValue
            // String(bytes) uses the platform default charset, the same one toByteArray uses on
            // write. Malformed JSON throws out of readFrom.
            return json.decodeFromString(kSerializer, String(bytes))
        }

        // The default filter is not written, so an empty file reads back as the default
        override suspend fun writeTo(t: KanbanFilter, output: OutputStream) {
            if (t != defaultValue) {
                output.write(json.encodeToString(kSerializer, t).toByteArray())
            }
        }
    },
    defaultValue = KanbanFilter.default,
    scope = scope,
)
