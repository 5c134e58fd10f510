/*
 * Defines an event that pairs a chat with a user, under an event id and key.
 */
package co.quateto.core.model

import com.belbero.model.user.User

/**
 * This is a plain class, not a data class, so two instances compare equal only when they are the
 * same object.
 */
class DealResponsibleEvent(
    override val id: String?,
    override val key: EventKey,
    val chat: Chat,
    val user: User
) : NotificationEvent()
