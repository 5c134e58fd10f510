/*
 * Starts a reply task. It reads the first inbox request and builds a draft of type inbox that
 * carries the task message's content as its deeplink. It then navigates the screen to that draft.
 */
package app.client.activity

import com.belbero.model.inbox.RequestEntityType
import com.belbero.model.message.Message
import app.task.MessageTask
import app.parcel.TaskDraft
import app.ui4.first

internal class MessageReplyCoroutine(
    private val screen: ClientActivityScreen,
    private val task: MessageTask,
) {

    suspend operator fun invoke(message: Message) {
        // Only a request about a client links the new task to it.
        val request = screen.viewModel.inboxRequest
            .first()
            .takeIf { it.entityType == RequestEntityType.CLIENT }

        // When the request is not about a client, jobId falls back to -1.
        val taskDraft = TaskDraft(
            jobId = request?.entityId ?: -1L,
            deeplink = task.message.content,
            type = "inbox",
        )

        screen.navigateTo(taskDraft)
    }
}
