/*
 * Notification event that carries the inbox request it tracks, with an optional id.
 */
package co.quateto.core.model

import com.belbero.model.inbox.InboxRequest

class InboxEvent(
    override val id: String?,
    override val key: EventKey,
    @JvmField val trackable: InboxRequest
) : NotificationEvent()
