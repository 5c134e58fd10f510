package app.events.entity

import app.events.Event
import app.events.EventBus
import app.results.saveClients
import app.selection.UserSelectionRequest
import com.belbero.model.contact.Client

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

/**
 * Posts [entities] as an [EntitiesCreatedEvent]; created clients also go to the screen awaiting a
 * clients result (the deal form, a deal's clients), as a picked client would.
 */
fun EventBus.postCreated(entities: List<Any>): Boolean {
    entities.filterIsInstance<Client>().takeIf { it.isNotEmpty() }?.let { UserSelectionRequest.saveClients(it) }
    return post(EntitiesCreatedEvent(entities))
}
