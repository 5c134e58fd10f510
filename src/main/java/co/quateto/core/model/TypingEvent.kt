/*
 * Notification event that carries the ID and display name of a typing user.
 */
package co.quateto.core.model

data class TypingEvent(
    override val id: String?,
    override val key: EventKey,
    val userId: Long,
    val userName: String,
) : NotificationEvent()
