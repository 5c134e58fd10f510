/*
 * Notification event whose payload is a single task, with an optional id.
 */
package co.quateto.core.model

data class TaskEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Task,
) : NotificationEvent()
