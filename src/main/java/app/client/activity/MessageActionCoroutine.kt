/*
 * Deletes the task's message through the screen's view model, then passes the returned result to
 * the screen's handleAction.
 */
package app.client.activity

import com.belbero.model.message.Message
import app.task.MessageTask

internal class MessageActionCoroutine(
    private val screen: ClientActivityScreen,
    private val task: MessageTask,
) {

    suspend operator fun invoke(message: Message) {
        val actionResult = screen.viewModel.deleteMessage(task.message)

        screen.handleAction(actionResult)
    }
}
