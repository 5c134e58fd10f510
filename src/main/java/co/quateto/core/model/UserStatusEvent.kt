/*
 * Notification event about one user's status, with an optional id and a key.
 */
package co.quateto.core.model

data class UserStatusEvent(val userId: Long, override val id: String?, override val key: EventKey) : NotificationEvent()
