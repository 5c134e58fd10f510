/*
 * Notification event whose payload is ReceiptData, exposed to Java as a plain field.
 */
package co.quateto.core.model

data class AccountUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    @JvmField val trackable: ReceiptData
) : NotificationEvent()
