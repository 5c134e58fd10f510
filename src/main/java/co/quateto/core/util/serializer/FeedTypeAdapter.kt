/*
 * Builds a Feed from a JSON object and picks the subject type from its kind. The shared fields are
 * read first, outside the error handling, and nested values are handed to the Gson context. Only
 * the subject parse is guarded, so a malformed subject still yields a feed whose subject is null,
 * while errors in the shared fields propagate.
 */
package co.quateto.core.util.serializer

import co.quateto.core.model.Chat
import co.quateto.core.model.Feed
import co.quateto.core.model.FeedKind
import co.quateto.core.model.FeedProperties
import co.quateto.core.model.Task
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.belbero.model.contact.Client
import com.belbero.model.user.User
import java.lang.reflect.Type
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class FeedTypeAdapter : JsonDeserializer<Feed<*>> {
  override fun deserialize(
    json: JsonElement, typeOfT: Type,
    context: JsonDeserializationContext
  ): Feed<*> {
    val jsonObject = json.asJsonObject
    val kind = context.deserialize<FeedKind>(jsonObject["kind"], FeedKind::class.java)
    val id = jsonObject.getAsJsonPrimitive("id").asLong
    val body = jsonObject.getAsJsonPrimitive("body").asString
    // A JSON null source_name becomes a Kotlin null.
    val sourceName = jsonObject["source_name"].takeUnless { it.isJsonNull }?.asString
    // getAsJsonPrimitive returns null for a missing key, so an absent count becomes 0.
    val filesCount = jsonObject.getAsJsonPrimitive("files_count")?.asInt ?: 0
    val imagesCount = jsonObject.getAsJsonPrimitive("images_count")?.asInt ?: 0
    val user: User = context.deserialize(jsonObject["user"], User::class.java)
    // The parsed instant is shifted to the device's default zone; the moment in time itself is
    // unchanged.
    val createdAt = context.deserialize<DateTime>(jsonObject["created_at"], DateTime::class.java)
      .withZone(DateTimeZone.getDefault())
    val properties = context.deserialize<FeedProperties>(jsonObject["properties"], FeedProperties::class.java)
    return try {
      when (kind) {
        // TASKS subjects parse as Task, UNKNOWN and CLIENTS as Client, and every other kind as
        // Chat.
        FeedKind.TASKS -> Feed(
          id = id,
          body = body,
          sourceName = sourceName,
          kind = kind,
          createdAt = createdAt,
          filesCount = filesCount,
          imagesCount = imagesCount,
          user = user,
          properties = properties,
          subject = context.deserialize<Task>(jsonObject["subject"], Task::class.java)
        )
        FeedKind.UNKNOWN, FeedKind.CLIENTS -> Feed(
          id = id,
          body = body,
          sourceName = sourceName,
          kind = kind,
          createdAt = createdAt,
          filesCount = filesCount,
          imagesCount = imagesCount,
          user = user,
          properties = properties,
          subject = context.deserialize<Client>(jsonObject["subject"], Client::class.java)
        )
        else -> Feed<Chat>(
          id = id,
          body = body,
          sourceName = sourceName,
          kind = kind,
          createdAt = createdAt,
          filesCount = filesCount,
          imagesCount = imagesCount,
          user = user,
          properties = properties,
          subject = context.deserialize<Chat>(jsonObject["subject"], Chat::class.java)
        )
      }
    } catch (e: JsonSyntaxException) {
      // Reached when the subject cannot be parsed: the same fields are kept and the subject is
      // null.
      Feed(
        id = id,
        body = body,
        sourceName = sourceName,
        kind = kind,
        createdAt = createdAt,
        filesCount = filesCount,
        imagesCount = imagesCount,
        user = user,
        properties = properties,
        subject = null
      )
    }
  }
}
