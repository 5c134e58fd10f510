/*
 * A notification event that names a chat only by its numeric id.
 */
package co.quateto.core.model

data class MemberKickMeEvent(
    override val id: String?,
    override val key: EventKey,
    val chatId: Long,
) : NotificationEvent()
