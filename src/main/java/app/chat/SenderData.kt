package app.chat

import app.task.MessageTask
import com.belbero.model.chat.ChatParameters
import kotlinx.coroutines.CancellationException

/** Where a message of the send queue stands. */
enum class SendState { SENDING, SENT, ERROR, EXTERNAL_ERROR, REMOVE }

/** One message of the send queue: its task, its state and the chat it goes to. */
data class SenderData(
    val task: MessageTask,
    val state: SendState,
    val chatParameters: ChatParameters,
)

/** The cancellation [MessageSender.remove] stops a send with, so it is not taken for a failure. */
class ChatReaderCancellation : CancellationException("The message was removed from the send queue")
