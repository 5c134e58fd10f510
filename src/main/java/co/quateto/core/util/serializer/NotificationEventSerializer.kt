/*
 * Turns one notification JSON object into a typed NotificationEvent subclass through Gson's
 * JsonDeserializer contract. deserialize reads the top-level "id" and "key" fields and looks up
 * the matching EventKey. A single when expression then picks which fields to read and which model
 * class to build. Most branches decode the "trackable" subtree, and sometimes "owner" or
 * "context", back through the Gson context. The MessageEventPayload, Product and InboxRequest
 * payloads go through the kotlinx Json instance instead. Keys with no matching branch, and
 * IllegalStateException raised while reading fields, both produce an UnknownEvent that keeps the
 * original id.
 */
package co.quateto.core.util.serializer

import co.quateto.core.model.AccountUpdatedEvent
import co.quateto.core.model.AddonUpdatedEvent
import co.quateto.core.model.CallEvent
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.ChatReadEvent
import co.quateto.core.model.ClientCallEvent
import co.quateto.core.model.ClientEvent
import co.quateto.core.model.ClientPhoneEvent
import co.quateto.core.model.ClientPhoneTrackable
import co.quateto.core.model.CompanySettingsUpdatedEvent
import co.quateto.core.model.CompanyUpdatedEvent
import co.quateto.core.model.DealResponsibleEvent
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EmailClientUpdatedEvent
import co.quateto.core.model.EmailCreatedEvent
import co.quateto.core.model.EmailUpdatedEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.ExternalMessageEvent
import co.quateto.core.model.FunnelUpdatedEvent
import co.quateto.core.model.GroupTagEvent
import co.quateto.core.model.InboxEvent
import co.quateto.core.model.MemberEvent
import co.quateto.core.model.MemberKickMeEvent
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.MessageEventPayload
import co.quateto.core.model.MessageReadByAllEvent
import co.quateto.core.model.NoteUpdatedEvent
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.OrganizationEvent
import co.quateto.core.model.PhoneEvent
import co.quateto.core.model.PhoneSpam
import co.quateto.core.model.ProductEvent
import co.quateto.core.model.ProfileUpdatedEvent
import co.quateto.core.model.PropertiesTrackable
import co.quateto.core.model.PropertiesUpdatedEvent
import co.quateto.core.model.ReactionEvent
import co.quateto.core.model.ReceiptData
import co.quateto.core.model.SchoolEvent
import co.quateto.core.model.SocketReaction
import co.quateto.core.model.StageSortedEvent
import co.quateto.core.model.StageUpdatedEvent
import co.quateto.core.model.Task
import co.quateto.core.model.TaskEvent
import co.quateto.core.model.Thread
import co.quateto.core.model.ThreadEvent
import co.quateto.core.model.TypingEvent
import co.quateto.core.model.UnknownEvent
import co.quateto.core.model.UserEvent
import co.quateto.core.model.UserStatusEvent
import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.Stage
import co.quateto.core.model.crm.StageReplacement
import co.quateto.core.model.crm.StagesSort

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.belbero.model.addon.Addon
import com.belbero.model.bootstrap.Profile
import com.belbero.model.call.Call
import com.belbero.model.company.Company
import com.belbero.model.company.CompanySettings
import com.belbero.model.contact.Client
import com.belbero.model.contact.Organization
import com.belbero.model.email.Email
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.note.Note
import com.belbero.model.product.Product
import com.belbero.model.tag.Tag
import com.belbero.model.user.User

import serialization.JsonConfig

import timber.log.Timber

import java.lang.reflect.Type

import kotlinx.serialization.json.Json

import org.joda.time.DateTime

/**
 * The only state is jsonFormat, which is built once per instance and reused for every call, so one
 * instance can decode any number of events in sequence.
 */
class NotificationEventSerializer : JsonDeserializer<NotificationEvent> {

    /**
     * Used only for MessageEventPayload, InboxRequest and Product, decoded with their kotlinx
     * serializers. The Gson subtree is first re-serialized with toString() and then parsed again
     * by kotlinx.
     */
    private val jsonFormat: Json = JsonConfig.createJson()

    /**
     * Decodes the top-level "owner" object as a User through the caller's Gson context. Only the
     * ChatEvent, MemberEvent and ClientCallEvent branches call it; every other event type ignores
     * "owner".
     */
    private fun JsonDeserializationContext.getOwner(json: JsonObject) =
        deserialize<User>(json.get("owner"), User::class.java)

    /**
     * Dispatch is driven only by the "key" string. The other fields each branch reads are never
     * checked up front. A field that is absent or has the wrong JSON shape only shows up when its
     * getter is called inside the try block.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NotificationEvent {
        json.asJsonObject.also { jsonObject ->
            Timber.d(jsonObject.toString())
            // The safe call means a missing "id" gives a null id rather than an exception. Every
            // branch passes this value through unchanged, including the UnknownEvent fallbacks.
            val id: String? = jsonObject["id"]?.asString
            // This is a linear search over all EventKey constants, comparing each constant's key
            // property with the raw string. If no constant matches, key stays null, which no
            // branch lists, so the when goes to else.
            val key: EventKey? = EventKey.values().find { eventKey -> eventKey.key == jsonObject["key"].asString }

            // Only IllegalStateException is caught here. One case is asJsonObject called on a
            // "trackable" that is not a JSON object. Other exception types thrown while building
            // an event are not caught here and leave deserialize.
            try {
                // Inside with(context), the unqualified deserialize(...) calls and getOwner use
                // the Gson context that is decoding the current document. Nested models therefore
                // go through whatever adapters that Gson instance has registered.
                return with(context) {
                    when (key) {
                        EventKey.CHAT_CREATE, EventKey.CHAT_UPDATE, EventKey.CHAT_DESTROY -> {
                            ChatEvent(
                                owner = getOwner(jsonObject),
                                id = id,
                                key = key,
                                trackable = deserialize(jsonObject["trackable"], Chat::class.java))
                        }

                        // "trackable" is the affected member, decoded as a User, and "context" is
                        // the chat, decoded as a Chat. All three member keys produce the same
                        // MemberEvent shape.
                        EventKey.MEMBER_INVITE, EventKey.MEMBER_KICK, EventKey.MEMBER_LEAVE -> {
                            MemberEvent(
                                owner = getOwner(jsonObject),
                                id = id,
                                key = key,
                                trackable = deserialize(jsonObject["trackable"], User::class.java),
                                context = deserialize(jsonObject["context"], Chat::class.java),
                            )
                        }

                        // Unlike MEMBER_KICK, this event carries no objects at all, only a
                        // top-level numeric "chat_id".
                        EventKey.MEMBER_KICK_ME -> {
                            MemberKickMeEvent(
                                id = id,
                                key = key,
                                chatId = jsonObject["chat_id"].asLong)
                        }

                        // Same layout as the member branch, except that "trackable" holds a Tag
                        // rather than a User.
                        EventKey.GROUP_TAG_INVITE, EventKey.GROUP_TAG_KICK -> {
                            GroupTagEvent(
                                id = id,
                                key = key,
                                trackable = deserialize(jsonObject["trackable"], Tag::class.java),
                                context = deserialize(jsonObject["context"], Chat::class.java),
                            )
                        }

                        // The Gson subtree is re-serialized to a string and then parsed by
                        // kotlinx. MessageEventPayload must therefore match the JSON layout under
                        // the kotlinx rules, not Gson's.
                        EventKey.MESSAGE_CREATED, EventKey.MESSAGE_UPDATED, EventKey.MESSAGE_DELETED -> {
                            MessageEvent(
                                id = id,
                                key = key,
                                payload = jsonFormat.decodeFromString(MessageEventPayload.serializer(), jsonObject["trackable"].toString()),
                            )
                        }

                        // Nine different delete-style keys share one event shape; the key keeps
                        // them apart for consumers.
                        EventKey.TASK_DELETE, EventKey.TASK_REVOKE, EventKey.STAGE_DESTROYED, EventKey.FUNNEL_DESTROYED,
                        EventKey.CHAT_DELETE, EventKey.CLIENT_DELETE, EventKey.PRODUCT_DELETED, EventKey.INBOX_DELETED,
                        EventKey.ORGANIZATION_DELETED -> {
                            // Only the id inside "trackable" is read. For example, a trackable of
                            // {"id": 42, "name": "x"} yields entityId 42 and the other fields are
                            // dropped.
                            DeleteEvent(
                                id = id,
                                key = key,
                                entityId = jsonObject["trackable"].asJsonObject["id"].asLong
                            )
                        }

                        EventKey.TASK_CREATE, EventKey.TASK_UPDATE, EventKey.TASK_ASSIGN -> {
                            TaskEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], Task::class.java))
                        }

                        EventKey.CLIENT_CALL -> {
                            // The payload's "trackable" is never read for this key; the event
                            // always receives an empty string as its trackable.
                            ClientCallEvent(owner = getOwner(jsonObject), id = id, key = key, trackable = "")
                        }

                        EventKey.USER_ONLINE, EventKey.USER_OFFLINE -> {
                            // The user id is read from a top-level "user_id" field, not from
                            // inside "trackable".
                            UserStatusEvent(userId = jsonObject["user_id"].asLong, id = id, key = key)
                        }

                        EventKey.USER_UPDATE -> {
                            UserEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], User::class.java))
                        }

                        EventKey.TYPING -> {
                            // Here the user id comes from a field named "user" rather than
                            // "user_id", and the display name comes from "user_name".
                            TypingEvent(id = id, key = key, userId = jsonObject["user"].asLong, userName = jsonObject["user_name"].asString)
                        }

                        EventKey.CHAT_READ -> {
                            // Both ids are top-level fields. This is the one branch that does not
                            // pass the resolved key to the event constructor.
                            ChatReadEvent(userId = jsonObject["user_id"].asLong, chatId = jsonObject["chat_id"].asLong, id = id)
                        }

                        EventKey.MESSAGE_READ_BY_ALL -> {
                            // All three ids are read directly from the top level of the payload.
                            MessageReadByAllEvent(messageId = jsonObject["message_id"].asLong, chatId = jsonObject["chat_id"].asLong,
                                userId = jsonObject["user_id"].asLong, id = id,
                                key = key)
                        }

                        EventKey.REACTION_CREATE, EventKey.REACTION_DESTROY -> {
                            ReactionEvent(id = id, key = key,
                                trackable = deserialize(jsonObject["trackable"], SocketReaction::class.java))
                        }

                        // Five call lifecycle keys share one CallEvent that holds the decoded
                        // Call.
                        EventKey.CALL_UPDATE, EventKey.CALL_FINISHED, EventKey.CALL_MISSED, EventKey.CALL_RELEASED, EventKey.CALL_ANSWERED -> {
                            CallEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], Call::class.java))
                        }

                        EventKey.PHONE_CLIENT_UPDATE -> {
                            ClientPhoneEvent(id = id, key = key,
                                trackable = deserialize(jsonObject["trackable"], ClientPhoneTrackable::class.java))
                        }

                        EventKey.PHONE_UPDATED -> {
                            PhoneEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], PhoneSpam::class.java))
                        }

                        // Create, update and archive all carry the full Client object in
                        // "trackable".
                        EventKey.CLIENT_CREATE, EventKey.CLIENT_UPDATE, EventKey.CLIENT_ARCHIVE -> {
                            ClientEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], Client::class.java))
                        }

                        EventKey.ORGANIZATION_CREATED, EventKey.ORGANIZATION_UPDATED -> {
                            OrganizationEvent(id = id, key = key,
                                trackable = deserialize(jsonObject["trackable"], Organization::class.java))
                        }

                        EventKey.PRODUCT_CREATED, EventKey.PRODUCT_UPDATED -> {
                            // Product goes through the same re-serialize-and-parse path through
                            // kotlinx as MessageEventPayload.
                            ProductEvent(id = id, key = key, trackable = jsonFormat.decodeFromString(Product.serializer(), jsonObject["trackable"].toString()))
                        }

                        EventKey.PROPERTIES_UPDATED -> {
                            PropertiesUpdatedEvent(id = id, key = key,
                                trackable = deserialize(jsonObject["trackable"], PropertiesTrackable::class.java))
                        }

                        EventKey.COMPANY_UPDATED -> {
                            CompanyUpdatedEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], Company::class.java))
                        }

                        EventKey.COMPANY_SETTINGS_UPDATED -> {
                            CompanySettingsUpdatedEvent(id = id, key = key,
                                trackable = deserialize(jsonObject["trackable"], CompanySettings::class.java))
                        }

                        EventKey.NOTE_UPDATED -> {
                            // Unlike most branches, this one reads "chat_id" and a top-level
                            // "note" object instead of "trackable".
                            NoteUpdatedEvent(id = id, key = key, chatId = jsonObject["chat_id"].asLong,
                                note = deserialize(jsonObject["note"], Note::class.java))
                        }

                        EventKey.EMAIL_UPDATED -> {
                            // Only two fields of "trackable" are used. The boolean comes from the
                            // "readed" field and is stored as read, so {"id": 7, "readed": true}
                            // gives emailId 7 and read true.
                            jsonObject["trackable"].asJsonObject.let { trackable ->
                                EmailUpdatedEvent(id = id, key = key, emailId = trackable["id"].asLong, read = trackable["readed"].asBoolean)
                            }
                        }

                        EventKey.EMAIL_CREATED -> {
                            EmailCreatedEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], Email::class.java))
                        }

                        EventKey.EMAIL_CLIENT_UPDATED -> {
                            // Both the address string and the Client object sit inside "trackable"
                            // rather than at the top level.
                            jsonObject["trackable"].asJsonObject.let { trackable ->
                                EmailClientUpdatedEvent(id = id, key = key, email = trackable["email"].asString,
                                    client = deserialize(trackable["client"], Client::class.java)
                                )
                            }
                        }

                        EventKey.ADDON_UPDATE -> {
                            AddonUpdatedEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], Addon::class.java))
                        }

                        EventKey.ACCOUNT_UPDATED -> {
                            AccountUpdatedEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], ReceiptData::class.java))
                        }

                        EventKey.STAGE_CREATED, EventKey.STAGE_UPDATED -> {
                            // The same "trackable" subtree is decoded twice, once as a Stage and
                            // once as a StageReplacement. Each model picks up the fields it
                            // declares from the one JSON object.
                            StageUpdatedEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], Stage::class.java),
                                context = deserialize(jsonObject["trackable"], StageReplacement::class.java)
                            )
                        }

                        EventKey.STAGE_SORTED -> {
                            StageSortedEvent(id = id, key = key,
                                trackable = deserialize(jsonObject["trackable"], StagesSort::class.java))
                        }

                        EventKey.FUNNEL_CREATED, EventKey.FUNNEL_UPDATED -> {
                            FunnelUpdatedEvent(id = id, key = key, trackable = deserialize(jsonObject["trackable"], Funnel::class.java))
                        }

                        EventKey.PROFILE_UPDATED -> {
                            ProfileUpdatedEvent(id = id, key = key, profile = deserialize(jsonObject["trackable"], Profile::class.java))
                        }

                        // Show and hide carry no payload, so only the id and key are kept.
                        EventKey.SCHOOL_SHOW, EventKey.SCHOOL_HIDE ->
                            SchoolEvent(id = id, key = key)

                        EventKey.DEAL_RESPONSIBLE_ADDED, EventKey.DEAL_RESPONSIBLE_REMOVED -> {
                            // Here the roles are swapped compared with MemberEvent. "context"
                            // holds the Chat and "trackable" holds the User being added or
                            // removed.
                            DealResponsibleEvent(id = id, key = key, chat = deserialize(jsonObject["context"], Chat::class.java),
                                user = deserialize(jsonObject["trackable"], User::class.java)
                            )
                        }

                        EventKey.THREAD_CREATED -> {
                            // The new Thread comes from "trackable" and the chat it belongs to
                            // comes from "context".
                            ThreadEvent(id = id, key = key, thread = deserialize(jsonObject["trackable"], Thread::class.java),
                                threadChat = deserialize(jsonObject["context"], Chat::class.java)
                            )
                        }

                        EventKey.INBOX_CREATED, EventKey.INBOX_UPDATED -> {
                            // InboxRequest also goes through the kotlinx path, via the
                            // re-serialized "trackable" subtree.
                            InboxEvent(id = id, key = key,
                                trackable = jsonFormat.decodeFromString(InboxRequest.serializer(), jsonObject["trackable"].toString()))
                        }

                        EventKey.EXTERNAL_MESSAGE_UPDATED -> {
                            // Three fields are read from "trackable". "updated_at" is handed to
                            // the Gson context as a DateTime, so decoding depends on the Gson
                            // instance being able to produce a Joda DateTime from that element.
                            jsonObject["trackable"].asJsonObject.let { trackable ->
                                ExternalMessageEvent(id = id, key = key, externalId = trackable["id"].asLong,
                                    messageId = trackable["message_id"].asLong,
                                    updatedAt = deserialize(trackable["updated_at"], DateTime::class.java)
                                )
                            }
                        }

                        else -> {
                            // The log message reads "unknown event key". It includes the raw "key"
                            // element, which helps spot keys that have no EventKey constant.
                            Timber.e("Неизвестный ключ события " + jsonObject["key"])
                            UnknownEvent(id = id, key = EventKey.UNKNOWN)
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                // The log message reads "syntax error". It includes the whole incoming JSON and
                // the exception message. Parsing then recovers by returning an UnknownEvent
                // instead of failing the caller's deserialization.
                Timber.e("Ошибка синтаксиса $json ${e.message}")
                return UnknownEvent(id = id, key = EventKey.UNKNOWN)
            }
        }
    }
}
