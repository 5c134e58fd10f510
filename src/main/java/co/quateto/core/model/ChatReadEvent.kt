/*
 * Notification event recording that a user read a chat, keyed CHAT_READ by default.
 */
package co.quateto.core.model

data class ChatReadEvent(
    val userId: Long,
    val chatId: Long,
    override val id: String?,
    override val key: EventKey = EventKey.CHAT_READ
) :
    NotificationEvent()
