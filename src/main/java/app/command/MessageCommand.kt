package app.command

import app.bridge.ResultingBridge
import app.event.ItemExtras
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import kotlinx.coroutines.CompletableDeferred

/**
 * Asks the handler of one message [kind] for the extras of these [messages] of a chat: it
 * completes the deferred with the extras keyed by message id, holding only the messages whose
 * linked item it found.
 */
class MessageCommand(
    val kind: MessageKind,
    val messages: List<Message>,
    val parameters: ChatParameters,
) : ResultingBridge<Map<Long, ItemExtras>> {

    private val result = CompletableDeferred<Map<Long, ItemExtras>>()

    override fun toDeferred() = result
}
