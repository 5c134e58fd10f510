/*
 * Notification event for a Chat, with an optional owner, id, key and context, which is null by
 * default.
 */
package co.quateto.core.model

import com.belbero.model.user.User

data class ChatEvent(
    val owner: User?,
    override val id: String?,
    override val key: EventKey,
    val trackable: Chat,
    val context: String? = null,
) : NotificationEvent()
