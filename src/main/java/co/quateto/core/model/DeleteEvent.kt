/*
 * Defines an event that names a removed entity by its numeric id.
 */
package co.quateto.core.model

/**
 * Equality is by reference because this is not a data class.
 */
class DeleteEvent(
    override val id: String?,
    override val key: EventKey,
    val entityId: Long
) : NotificationEvent()
