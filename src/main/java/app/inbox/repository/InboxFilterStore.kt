/*
 * Persists the inbox request filter as JSON in a DataStore file named "filter_inbox". The
 * serializer maps an empty file to InboxRequestsFilter.default and writes nothing for that
 * default, so the default filter round-trips as an empty file.
 */
package app.inbox.repository

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.AppDataStore
import com.belbero.model.inbox.InboxRequestsFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

internal class InboxFilterStore(
    context: Context,
    json: Json,
    scope: CoroutineScope
) : AppDataStore<InboxRequestsFilter>(
    context = context,
    fileName = "filter_inbox",
    serializer = object : Serializer<InboxRequestsFilter> {

        /**
         * Taken from the Json instance's serializers module, so any contextual serializers
         * registered there apply.
         */
        private val itemSerializer: KSerializer<InboxRequestsFilter> =
            json.serializersModule.serializer<InboxRequestsFilter>()

        override val defaultValue: InboxRequestsFilter = InboxRequestsFilter.default

        override suspend fun readFrom(stream: InputStream): InboxRequestsFilter {
            val bytes = stream.readBytes()
            // An empty file, as left by writing the default, reads back as the default.
            if (bytes.isEmpty()) {
                return defaultValue
            }

            return bytes.decodeToString().let {
                json.decodeFromString(itemSerializer, it)
            }
        }

        // The default filter is not persisted
        override suspend fun writeTo(t: InboxRequestsFilter, stream: OutputStream) {
            // Leaves the stream empty for the default value, which readFrom turns back into the
            // default.
            if (t != defaultValue) {
                json.encodeToString(itemSerializer, t)
                    .toByteArray()
                    .also(stream::write)
            }
        }
    },
    defaultValue = InboxRequestsFilter.default,
    scope = scope
)
