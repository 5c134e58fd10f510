/*
 * Contract for a chat composer: observable state for text, the header item, attachment items and a
 * sending flag, plus operations to send, resend, retry, cancel and queue messages and to manage
 * attachments.
 */
package sender

import android.net.Uri
import app.task.MessageTask
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.MessageKind
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import messenger.TitledItem
import app.items3.DecoratedItem
import upload.UploadAttachTask

interface SenderComponent {
    /**
     * kind defaults to MessageKind.USER; the returned Job stands for building and sending the
     * message.
     */
    fun sendMessage(
        scope: CoroutineScope,
        chatId: Long,
        chatParameters: ChatParameters,
        kind: MessageKind = MessageKind.USER
    ): Job

    fun resendMessage(uuid: String): Job
    suspend fun fetchRemoteMessage(id: Long): LoadResult<Unit>
    fun addAttaches(scope: CoroutineScope, uris: List<Uri>)

    /**
     * Exposed as mutable flows so that callers can both observe composer state and write it
     * directly.
     */
    val isSending: MutableStateFlow<Boolean>

    val text: MutableStateFlow<String>
    val messageTask: MutableStateFlow<TitledItem?>
    val tasks: MutableStateFlow<List<DecoratedItem<*>>>

    suspend fun sendTask(messageTask: MessageTask, chatParameters: ChatParameters)
    fun applyMessageTask(messageTask: MessageTask)
    fun retryMessage(uuid: String): Job
    fun cancelMessage(uuid: String)
    fun removeAttach(attachTask: UploadAttachTask)
    fun setPendingTask(messageTask: MessageTask)
    fun clearComposer()
}
