package app.events.entity

import app.events.Event
import app.events.EventBus

/**
 * The kinds of entity an [EntityChangedEvent] tells of.
 */
enum class EntityKind { CLIENT, ORGANIZATION, DEAL }

/**
 * Posted on the [EventBus] when an entity changed on this device; [assigneesChanged] when its
 * assigned users did.
 */
class EntityChangedEvent(
    val type: EntityKind,
    val id: Long,
    val assigneesChanged: Boolean = false,
) : Event

/**
 * Posted on the [EventBus] with the entities just created, for the screen that asked for them.
 */
class EntitiesCreatedEvent(val entities: List<Any>) : Event

fun EventBus.postCreated(entities: List<Any>): Boolean = post(EntitiesCreatedEvent(entities))
