/*
 * Keeps the app's list of Property records in a JSON-backed DataStore file and offers queries and
 * whole-list rewrites over it. Reads take one snapshot from data with first(), while every write
 * goes through update, so filtering and replacement happen on an in-memory list that is then
 * written back whole.
 */
package properties.store

import android.content.Context
import androidx.datastore.core.Serializer
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.tag.TagPropertyId
import app.datastore.BaseDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

internal class PropertiesDataStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
) : BaseDataStore<List<Property>>(
    context = context,
    fileName = "properties_store",
    serializer = object : Serializer<List<Property>> {

        private val serializer = json.serializersModule.serializer<List<Property>>()
        private val defaultList = emptyList<Property>()

        override val defaultValue: List<Property>
            get() = defaultList

        /**
         * An empty file, including one left when writeTo skips an empty list, decodes to the empty
         * default instead of failing JSON parsing.
         */
        override suspend fun readFrom(stream: InputStream) = stream.readBytes().let { bytes ->
            if (bytes.isEmpty())
                defaultValue
            else
                json.decodeFromString(serializer, String(bytes))
        }

        override suspend fun writeTo(value: List<Property>, stream: OutputStream) {
            // An empty list writes no bytes, so the file stays empty and readFrom maps it back to
            // the default.
            if (value != defaultList)
                stream.write(json.encodeToString(serializer, value).toByteArray())
        }
    },
    defaultValue = emptyList(),
    scope = scope,
) {

    suspend fun propertiesOf(
        entityType: EntityType,
        includeHidden: Boolean = false,
    ): List<Property> {
        // Hidden properties are dropped unless includeHidden is true, and the result keeps the
        // stored order.
        return data.first().filter { property ->
            property.entityType == entityType && (includeHidden || !property.hidden)
        }
    }

    suspend fun replaceEntityProperties(
        entityType: EntityType,
        properties: List<Property>,
    ) {
        // Entries of other entity types keep their order, and the given list is appended at the
        // end, so a replaced type moves to the tail.
        update { existing ->
            existing.filter { it.entityType != entityType } + properties
        }
    }

    // Returns the IDs of properties that were removed
    suspend fun updateProperties(properties: List<Property>): List<Long> {
        // Old IDs are collected inside update and then the new IDs are subtracted: for example,
        // stored 1,2,3 and new 2,4 returns 1 and 3. Being a set, a duplicate ID counts once.
        val processed = mutableSetOf<Long>()

        update {
            it.forEach { processed += it.id }
            properties
        }

        properties.forEach { processed -= it.id }

        return processed.toList()
    }

    suspend fun findByTagPropertyId(tagPropertyId: TagPropertyId): Property? {
        // Custom matches on id, while the two built-in cases match on field type, so the first
        // stored property of that type wins.
        return data.first().firstOrNull { property ->
            when (tagPropertyId) {
                is TagPropertyId.Custom -> property.id == tagPropertyId.id
                TagPropertyId.GroupTags -> property.field == PropertyType.GROUP_TAGS
                TagPropertyId.ListTags -> property.field == PropertyType.LIST_TAGS
            }
        }
    }
}
