/*
 * Notification event that carries a socket reaction as its payload.
 */
package co.quateto.core.model

data class ReactionEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: SocketReaction
) : NotificationEvent()
