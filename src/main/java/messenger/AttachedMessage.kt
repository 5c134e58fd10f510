/*
 * Turns a MessageTask into two items keyed by the message id. One has a fixed localized title and
 * the message content. The other has a flow of user display names as its title and a message
 * preview as its subtitle.
 */
package messenger

import android.content.Context
import co.quateto.gap.R
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import app.task.MessageTask

fun MessageTask.toHeaderItem(context: Context): EditMessage {
    return EditMessage(
        id = message.id,
        title = flowOf(context.getString(R.string.entity_edit)),
        subtitle = message.content
    )
}

fun MessageTask.toPreviewItem(context: Context): ReplyMessage {
    return ReplyMessage(
        id = message.id,
        title = userTask.users.map { it.displayName },
        subtitle = message.preview(context)
    )
}
