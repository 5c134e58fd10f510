/*
 * Notification event that carries the affected User as its trackable payload.
 */
package co.quateto.core.model

import com.belbero.model.user.User

data class UserEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: User,
) : NotificationEvent()
