/*
 * A notification event whose details travel in a separate serializable MessageEventPayload.
 */
package co.quateto.core.model

data class MessageEvent(
    override val id: String?,
    override val key: EventKey,
    val payload: MessageEventPayload,
) : NotificationEvent()
