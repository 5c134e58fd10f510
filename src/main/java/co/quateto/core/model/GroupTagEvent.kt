/*
 * Notification event pairing a tag with the chat it concerns as context.
 */
package co.quateto.core.model

import com.belbero.model.tag.Tag

data class GroupTagEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Tag,
    val context: Chat,
) : NotificationEvent()
