/*
 * Notification event linking an external id to a message id, with its update time.
 */
package co.quateto.core.model

import org.joda.time.DateTime

class ExternalMessageEvent(
    override val id: String?,
    override val key: EventKey,
    @JvmField
    val externalId: Long,
    @JvmField
    val messageId: Long,
    @JvmField
    val updatedAt: DateTime,
) : NotificationEvent()
