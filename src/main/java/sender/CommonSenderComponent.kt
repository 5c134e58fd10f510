/*
 * Holds a chat composer's state in observable flows (text, a header item for reply, edit or
 * preview, attachment items and a sending flag) and turns that state into messages handed to
 * MessageSender. sendMessage captures all four flows, resets them, then builds either an edited
 * copy of a fetched message or a new one, and waits on the send job. Attachments enter through
 * addAttaches or applyMessageTask, both routed through updateTasks, which appends items and
 * recomputes spacing. removeAttach filters the list and recomputes spacing the same way, while
 * retry, cancel, enqueue and fetch are delegated to the injected repositories.
 */
package sender

import android.content.Context
import android.net.Uri
import app.attachment.ui.AttachItem
import app.attachment.ui.HasAttachTask
import app.attachment.ui.ImageAttachItem
import app.chat.MessageSender
import app.chat2.MessageRepository
import app.config.AppSettings
import app.di2.tokenId
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.Decorations
import app.task.MessageTask
import com.belbero.model.attachment.AttachType
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import com.belbero.networking.LoadResult
import com.belbero.networking.map
import messenger.EditMessage
import messenger.ReplyMessage
import messenger.TitledItem
import messenger.toHeaderItem
import messenger.toPreviewItem
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import upload.UploadAttachTask
import upload.UploadRepository

class CommonSenderComponent : SenderComponent, KoinComponent {
    override val text: MutableStateFlow<String> = MutableStateFlow("")
    override val messageTask: MutableStateFlow<TitledItem?> = MutableStateFlow(null)
    override val tasks: MutableStateFlow<List<DecoratedItem<*>>> = MutableStateFlow(listOf())
    override val isSending: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Resolved lazily from Koin on first access, so Koin must be started before any method that
     * touches these fields runs.
     */
    private val context : Context by inject()
    private val senderRepository: MessageSender by inject()
    private val storage: AppSettings by inject()
    private val api: MessageRepository by inject()
    private val attachRepository: UploadRepository by inject()

    override fun sendMessage(
        scope: CoroutineScope,
        chatId: Long,
        chatParameters: ChatParameters,
        kind: MessageKind
    ) = scope.launch {
        // All composer state is captured here, before the flows are reset below, so the message
        // keeps what the user entered even though the UI clears at once.
        val content: String = text.value
        val task: TitledItem? = messageTask.value
        // Only list items implementing HasAttachTask contribute an attach task; any other
        // decorated item is left out of the send.
        val attachTask = tasks.value
            .mapNotNull { (it as? HasAttachTask)?.attachTask }
        // Any header other than EditMessage, including none, yields a new message with placeholder
        // id -1; only a ReplyMessage header sets parentMessageId, and the isSending flag is
        // carried into lightning.
        val message = when (task) {
            is EditMessage -> {
                // Editing starts from the message fetched by id, keeping its other fields and
                // replacing only content and editedAt.
                val remoteMessage = api.getMessage(task.id)
                remoteMessage.copy(
                    content = content,
                    editedAt = DateTime.now(),
                )
            }
            else -> Message(
                id = -1,
                chatId = chatId,
                content = content,
                kind = kind,
                userId = storage.settingsService.tokenId(),
                createdAt = DateTime.now(),
                lightning = isSending.value,
                parentMessageId = (task as? ReplyMessage)?.id
            )
        }
        // Resetting before the send clears the composer without waiting for the network, and the
        // sending flag also returns to false.
        text.value = ""
        isSending.value = false
        messageTask.value = null
        tasks.value = emptyList()
        val job = senderRepository.send(
            message = message,
            attaches = attachTask,
            chatParameters = chatParameters
        )
        // Joining keeps the launched coroutine running until the send job finishes, so the Job
        // returned to the caller covers the whole send.
        job.join()
    }

    override fun resendMessage(uuid: String): Job =
        senderRepository.retry(uuid)

    /**
     * The payload is discarded by map {}, so callers learn only whether the fetch succeeded.
     */
    override suspend fun fetchRemoteMessage(id: Long): LoadResult<Unit> =
        api.fetchMessage(id).map {}

    override suspend fun sendTask(
        messageTask: MessageTask,
        chatParameters: ChatParameters
    ) {
        // The same fresh uuid goes into both the message and the task copy so they stay matched in
        // the queue; id -1 and a new createdAt mark it as a new outgoing message.
        val uuid = UUID.randomUUID().toString()
        val message = messageTask.message.copy(
            id = -1,
            uuid = uuid,
            createdAt = DateTime.now()
        )
        val job = senderRepository.enqueue(
            messageTask.copy(message = message, uuid = uuid),
            chatParameters
        )
        job.join()
    }

    override fun applyMessageTask(messageTask: MessageTask) {
        this.messageTask.value = messageTask.toHeaderItem(context)
        // Text the user already typed wins; the task's content only fills an empty field.
        if (this.text.value.isEmpty()) {
            this.text.value = messageTask.message.content
        }
        // Attachments are appended to the current list rather than replacing it.
        updateTasks(messageTask.attachTasks)
    }

    override fun retryMessage(uuid: String): Job =
        senderRepository.retry(uuid)

    override fun cancelMessage(uuid: String) =
        senderRepository.cancel(uuid)

    override fun removeAttach(attachTask: UploadAttachTask) {
        val tasks = this.tasks.value
        val updated = tasks.toMutableList()
        // Matching uses equality of the attach task, so every item holding an equal task is
        // removed.
        updated.removeAll { item ->
            item is HasAttachTask && item.attachTask == attachTask
        }
        // Larger spacing on the first and last item of the list
        updated.forEachIndexed { index, item ->
            if (item is DecorationHolder) {
                // For three remaining items this gives 16/4, 4/4 and 4/16 dp; a lone item gets 16
                // on both sides.
                item.decorations = Decorations(
                    topOffsetsDp = if (index == 0) 16 else 4,
                    bottomOffsetsDp = if (index == updated.size - 1) 16 else 4
                )
            }
        }
        this.tasks.value = updated
    }

    override fun addAttaches(scope: CoroutineScope, uris: List<Uri>) {
        scope.launch {
            // Upload tasks are created one after another inside the coroutine, and the list is
            // updated once after all of them exist.
            val attachTasks = uris.map { uri ->
                attachRepository.createUploadTask(uri)
            }
            updateTasks(attachTasks)
        }
    }

    override fun setPendingTask(messageTask: MessageTask) {
        this.messageTask.value = messageTask.toPreviewItem(context)
    }

    override fun clearComposer() {
        // Actually remove the text if it's edit mode
        if (messageTask.value is EditMessage) {
            text.value = ""
            tasks.value = emptyList()
        }
        // The header is cleared in every mode; outside edit mode the text and attachments stay in
        // place.
        messageTask.value = null
    }

    /**
     * New tasks go after the existing items, images becoming ImageAttachItem and other types
     * AttachItem, and decorations are reassigned across the whole list because the former last
     * item no longer ends it.
     */
    fun updateTasks(tasks: List<UploadAttachTask>) {
        val newAttaches = this.tasks.value
        val updated = newAttaches + tasks.map {
            if (it.attach.attachType == AttachType.IMAGE)
                ImageAttachItem(it)
            else
                AttachItem(it)
        }
        // Larger spacing on the first and last item of the list
        updated.forEachIndexed { index, item ->
            if (item is DecorationHolder) {
                item.decorations = Decorations(
                    topOffsetsDp = if (index == 0) 16 else 4,
                    bottomOffsetsDp = if (index == updated.size - 1) 16 else 4
                )
            }
        }
        // Assigning the new list publishes it to collectors of tasks.
        this.tasks.value = updated
    }
}
