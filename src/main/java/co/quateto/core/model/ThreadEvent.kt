/*
 * Notification event carrying a thread together with a chat, both as Java fields.
 */
package co.quateto.core.model

class ThreadEvent(
    override val id: String?,
    override val key: EventKey,
    @JvmField val thread: Thread,
    @JvmField val threadChat: Chat,
) : NotificationEvent()
