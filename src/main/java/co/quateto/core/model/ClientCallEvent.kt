/*
 * Notification event for a call, with its owner and a trackable string.
 */
package co.quateto.core.model

import com.belbero.model.user.User

data class ClientCallEvent(
    val owner: User,
    override val id: String?,
    override val key: EventKey,
    val trackable: String,
) : NotificationEvent()
