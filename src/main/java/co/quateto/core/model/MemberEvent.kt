/*
 * A notification event carrying an owner, a trackable user and a chat.
 */
package co.quateto.core.model

import com.belbero.model.user.User

data class MemberEvent(
    val owner: User,
    override val id: String?,
    override val key: EventKey,

    val trackable: User,
    val context: Chat,
) : NotificationEvent()
