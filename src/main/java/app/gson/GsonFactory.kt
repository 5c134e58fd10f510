/*
 * Builds the app's Gson in two layers. buildGson sets the base rules: Joda DateTime read and
 * written as ISO strings, QuatetoAdapterFactory, a java.util.Date format, nulls kept in output and
 * snake_case field names. It then hands the builder to the caller's block before create().
 * createDefaultGson passes GsonConfigurer as that block, which adds adapters for the app's model
 * types.
 */
package app.gson

import co.quateto.core.model.ClientActivityModel
import co.quateto.core.model.ClientActivityTypeAdapter
import co.quateto.core.model.Feed
import co.quateto.core.model.FeedKind
import co.quateto.core.model.NotificationEvent
import co.quateto.core.util.serializer.EnumDeserializer
import co.quateto.core.util.serializer.EnumSerializer
import co.quateto.core.util.serializer.FeedTypeAdapter
import co.quateto.core.util.serializer.NotificationEventSerializer
import co.quateto.core.util.serializer.QuatetoAdapterFactory
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.belbero.model.attachment.Attach
import com.belbero.model.bootstrap.Blocking
import com.belbero.model.message.MessageKind
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.AvatarColor
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * Implements the function type so the object itself can be passed to buildGson. invoke only
 * forwards to configure.
 */
private object GsonConfigurer : (GsonBuilder) -> Unit {

    override fun invoke(builder: GsonBuilder) {
        configure(builder)
    }

    fun configure(builder: GsonBuilder) {
        builder.registerTypeAdapter(Blocking::class.java, EnumDeserializer<Blocking>(Blocking.UNKNOWN, Blocking::class.java))
        // Gson combines a deserializer-only and a serializer-only registration for the same type.
        // So PropertyType is read with CUSTOM given as fallback and written by EnumSerializer,
        // while the other enums here only get a reading rule.
        builder.registerTypeAdapter(PropertyType::class.java, EnumDeserializer<PropertyType>(PropertyType.CUSTOM, PropertyType::class.java))
        builder.registerTypeAdapter(PropertyType::class.java, EnumSerializer<PropertyType>())
        builder.registerTypeAdapter(DataType::class.java, EnumDeserializer<DataType>(DataType.UNKNOWN, DataType::class.java))
        builder.registerTypeAdapter(EntityType::class.java, EnumDeserializer<EntityType>(EntityType.UNKNOWN, EntityType::class.java))
        builder.registerTypeAdapter(FeedKind::class.java, EnumDeserializer<FeedKind>(FeedKind.UNKNOWN, FeedKind::class.java))
        builder.registerTypeAdapter(NotificationEvent::class.java, NotificationEventSerializer())
        builder.registerTypeAdapter(PropertyValue::class.java, PropertyValueSerializer)
        builder.registerTypeAdapter(Feed::class.java, FeedTypeAdapter())
        builder.registerTypeAdapter(ClientActivityModel::class.java, ClientActivityTypeAdapter())
        builder.registerTypeAdapter(LocalDate::class.java, LocalDateTypeAdapter())
        // Reads the kind from a number through byValue. json.asInt fails if the element is an
        // object or array.
        builder.registerTypeAdapter(MessageKind::class.java, JsonDeserializer<MessageKind> { json, type, context ->
            MessageKind.byValue(json.asInt)
        })
        builder.registerTypeAdapter(AvatarColor::class.java, JsonDeserializer<AvatarColor> { json, type, context ->
            AvatarColor.from(json.asString)
        })
        // Writes only: field keys are spelled out here, so the naming policy does not apply to
        // them. file_type is the type's name lowercased with Locale.ROOT, so a name such as PHOTO
        // becomes photo whatever the device locale.
        builder.registerTypeAdapter(Attach::class.java, JsonSerializer<Attach> { attach, type, context ->
            JsonObject().apply {
                addProperty("file_type", attach.attachType
                    .name
                    .lowercase(Locale.ROOT))
                addProperty("key", attach.key)
                addProperty("name", attach.name)
                addProperty("size", attach.size)
                addProperty("url", attach.url)
            }
        })
    }

}

fun buildGson(block: (GsonBuilder) -> Unit): Gson {
    return GsonBuilder()
        .registerTypeAdapter(DateTime::class.java, JsonDeserializer<DateTime> { json, _, _ ->
            DateTime.parse(json.asString)
                .withZone(DateTimeZone.getDefault())
        })
        .registerTypeAdapter(DateTime::class.java, JsonSerializer<DateTime> { time, _, _ ->
            JsonPrimitive(time.toString())
        })
        .registerTypeAdapterFactory(QuatetoAdapterFactory())
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        .serializeNulls()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .also(block)
        .create()
}

fun createDefaultGson(): Gson = buildGson(GsonConfigurer)
