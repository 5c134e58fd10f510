/*
 * Sealed base for notification events, each exposing an optional id and key.
 */
package co.quateto.core.model

sealed class NotificationEvent {
    abstract val id: String?
    abstract val key: EventKey
}
