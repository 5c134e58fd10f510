/*
 * Forwards the task's message through the screen's view model, then passes the returned result to
 * the screen's handleAction.
 */
package app.client.activity

import com.belbero.model.message.Message
import app.task.MessageTask

internal class MessageMoveCoroutine(
    private val screen: ClientActivityScreen,
    private val task: MessageTask,
) {

    suspend operator fun invoke(message: Message) {
        val actionResult = screen.viewModel.forwardMessage(task.message)

        screen.handleAction(actionResult)

    }

}
