package app.client.activity

import com.belbero.model.message.Message
import app.task.MessageTask

internal class MessageMarkReadCoroutine(
    private val screen: ClientActivityScreen,
    private val task: MessageTask,
) {

    suspend operator fun invoke(message: Message) {
        // Marks the task's message read. No result reaches the screen.
        screen.viewModel.markMessageRead(task.message)
    }
}
