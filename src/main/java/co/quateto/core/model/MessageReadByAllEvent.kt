/*
 * A notification event for one message in one chat; its key defaults to MESSAGE_READ_BY_ALL.
 */
package co.quateto.core.model

data class MessageReadByAllEvent(
    val messageId: Long,
    val chatId: Long,
    val userId: Long,
    override val id: String?,
    override val key: EventKey = EventKey.MESSAGE_READ_BY_ALL,

    ) : NotificationEvent()
