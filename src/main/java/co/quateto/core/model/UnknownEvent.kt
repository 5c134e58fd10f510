package co.quateto.core.model

/**
 * A type of [NotificationEvent] not known by the current client.
 *
 * @param id Underlying event ID, if any.
 */
data class UnknownEvent(
    override val id: String?,
    override val key: EventKey,
) : NotificationEvent()
