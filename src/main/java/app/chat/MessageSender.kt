/*
 * Queues outgoing chat messages, uploads their attachments, sends them and publishes each
 * message's send state to observers. Work enters through send, enqueue or retry: each item is
 * added to pending under the mutex and emitted on sendChannel as SENDING. The collector started in
 * init runs each SENDING item through runMessageTask, which takes it out of pending and uploads,
 * then sends. A failure goes to failedTask, which files the item in pending or failed and emits it
 * again with an error state. subscribe replays pending items for the given chats and then follows
 * the live stream.
 */
package app.chat

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.NoteType
import app.bridge.resolveResulting
import app.chat2.MessageRepository
import app.coroutines.JobRegistry
import app.coroutines.cancelTagged
import app.coroutines.collectIn
import app.coroutines.launchLocked
import app.coroutines.launchTagged
import app.di2.ProfileStore
import app.task.MessageTask
import app.task.UserPresence
import app.task.asParentSource
import app.task.loadMessageInternals
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import app.command.MessageCommand
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import upload.UploadAttachTask
import upload.UploadRepository
import java.util.UUID

class MessageSender : KoinComponent {

    private val database: MessageRepository by inject()
    private val attachStore: UploadRepository by inject()
    private val settings: ProfileStore by inject()

    /**
     * Error and REMOVE states travel on this same flow as SENDING items, so subscribers see every
     * state change.
     */
    private val sendChannel = MutableSharedFlow<SenderData>()
    private val scope = CoroutineScope(
        Dispatchers.Default
                + SupervisorJob()
                + JobRegistry()
    )

    /**
     * pending holds queued items and items that failed with an ordinary error, and retry can find
     * them there; failed holds access-denied items only. Both lists are read and changed only
     * while holding mutex.
     */
    private val pending = mutableListOf<SenderData>()
    private val failed = mutableListOf<SenderData>()
    private val mutex = Mutex()

    init {
        // Only SENDING items start a send; other states pass by. runMessageTask joins its job, so
        // each send finishes before the next item is taken, and the buffer lets emitters continue
        // meanwhile.
        sendChannel.buffer(100).collectIn(scope) {
            if (it.state == SendState.SENDING) {
                runMessageTask(it.task, it.chatParameters)
            }
        }
    }

    /**
     * An access_denied error files the item in failed as EXTERNAL_ERROR. not_sent, a null error or
     * any other error makes it ERROR and keeps it in pending.
     */
    private fun failedTask(task: MessageTask, parameters: ChatParameters, result: LoadResult.Failure<Unit>) =
        scope.launch {
            val error = findExternalError(result)
            val item = SenderData(
                task = task,
                state = if (error?.code == "access_denied") SendState.EXTERNAL_ERROR else SendState.ERROR,
                chatParameters = parameters,
            )
            if (error?.code == "access_denied") {
                mutex.withLock { failed.add(item) }
            } else {
                mutex.withLock { pending.add(item) }
            }
            sendChannel.emit(item)
        }

    /**
     * Only an API error on the field external_message with code access_denied or not_sent counts;
     * anything else gives null.
     */
    private fun findExternalError(result: LoadResult.Failure<Unit>) =
        result.apiErrors.firstOrNull { it.field == "external_message" }?.takeIf {
            it.code == "access_denied" || it.code == "not_sent"
        }

    private suspend fun runMessageTask(task: MessageTask, parameters: ChatParameters) {
        // Tagged by the task uuid so that cancel/remove can stop it
        scope.launchTagged(task.uuid) {
            try {
                mutex.withLock {
                    // Removing the item first means that while it sends, subscribe does not replay
                    // it and retry cannot find it.
                    pending.find { it.task.uuid == task.uuid }?.let { pending.remove(it) }
                }

                val result = try {
                    val attaches = task.attachTasks.map { it.upload() }
                    database.messageService().sendMessage(task.message.copy(attaches = attaches))
                } catch (e: Exception) {
                    // Attachments are reset on any exception, including cancellation, which is
                    // rethrown so the outer catch handles it.
                    task.attachTasks.forEach { it.reset() }
                    if (e is CancellationException) throw e
                    LoadResult.Failure<Unit>(e)
                }

                if (result is LoadResult.Success) {
                    trackMessageSent(task.message, parameters)
                } else if (result is LoadResult.Failure) {
                    // The join makes sure the failure is filed and emitted before this send job
                    // ends.
                    failedTask(task, parameters, result).join()
                }
            } catch (e: Exception) {
                // remove cancels with ChatReaderCancellation, so a removed message is not filed
                // again as failed; a plain cancel is recorded as a failure.
                if (e !is ChatReaderCancellation) {
                    failedTask(task, parameters, LoadResult.Failure<Unit>(e))
                }
            }
        }.join()
    }

    private fun trackMessageSent(message: Message, parameters: ChatParameters) {
        // Example: for a PlainChat whose chatId equals feedbackChatId the type is FEEDBACK. If
        // feedbackChatId is null, the comparison is with false, never matches, and the type is
        // REGULAR.
        if (message.id == (-1).toLong()) {
            val paramNoteType = when (parameters) {
                is ChatParameters.PlainChat ->
                    if (parameters.chatId == (settings.value.feedbackChatId ?: false)) NoteType.FEEDBACK
                    else NoteType.REGULAR
                is ChatParameters.InboxContactActivity ->
                    if (message.kind.isExternalMessage()) NoteType.INBOX_MESSAGE else NoteType.INBOX_NOTE
                else -> NoteType.REGULAR
            }

            AnalyticsTracker.track(
                AnalyticsEvent.MESSAGE_SENT,
                mapOf("type" to paramNoteType)
            )
        }
    }

    fun cancel(uuid: String) {
        scope.cancelTagged(uuid)
    }

    fun remove(uuid: String) =
        scope.launch {
            // Checks pending first, then failed. If the item is in neither list, for example
            // because it is sending right now, data is null and no REMOVE is emitted, but the
            // tagged job is still cancelled.
            val data = mutex.withLock {
                pending.find { it.task.uuid == uuid }?.also { pending.remove(it) }
                    ?: failed.find { it.task.uuid == uuid }?.also { failed.remove(it) }
            }

            // The join waits for the cancelled send to finish its cleanup before REMOVE goes out.
            scope.cancelTagged(uuid, ChatReaderCancellation())?.join()
            data?.let { sendChannel.emit(it.copy(state = SendState.REMOVE)) }
        }

    /**
     * Matches on the message uuid, not the task uuid used by remove. enqueue locks mutex in a new
     * job, so that job runs after this block releases the lock.
     */
    fun retry(uuid: String) = scope.launchLocked(mutex) {
        pending.firstOrNull { it.task.message.uuid == uuid }?.let {
            pending.remove(it)
            enqueue(it.task, it.chatParameters)
        }
    }

    fun enqueue(
        messageTask: MessageTask,
        chatParameters: ChatParameters
    ): Job {
        messageTask.attachTasks.forEach { it.updateProgress() }
        return scope.launchLocked(mutex) {
            val item = SenderData(
                task = messageTask,
                state = SendState.SENDING,
                chatParameters = chatParameters,
            )
            pending.add(item)
            sendChannel.emit(item)
        }
    }

    fun send(
        message: Message,
        attaches: List<UploadAttachTask>,
        chatParameters: ChatParameters,
    ) = scope.launch {
        val extras = MessageCommand(
            kind = message.kind,
            messages = listOf(message),
            parameters = chatParameters
        ).resolveResulting(getKoin())?.get(message.id)

        // External messages are split into one task for non-blank text plus one empty-content task
        // per attachment, all sharing one UserPresence. For example, text with two attachments
        // gives three tasks. Other messages become a single task that carries every attachment.
        val tasks: List<MessageTask> = if (message.kind.isExternalMessage()) {
            val userTask = UserPresence(message.userId)
            buildList {
                if (!message.content.isBlank()) {
                    add(
                        MessageTask(
                            message = message.copy(uuid = UUID.randomUUID().toString()),
                            userTask = userTask,
                            eventTask = extras,
                        )
                    )
                }
                attaches.forEach {
                    add(
                        MessageTask(
                            message = message.copy(
                                uuid = UUID.randomUUID().toString(),
                                content = "",
                            ),
                            userTask = userTask,
                            attachTasks = listOf(it),
                            eventTask = extras,
                        )
                    )
                }
            }
        } else {
            listOf(
                MessageTask(
                    message = message.copy(uuid = UUID.randomUUID().toString()),
                    userTask = UserPresence(message.userId),
                    attachTasks = attaches,
                    parentMessageTask = message.asParentSource(),
                    eventTask = extras,
                )
            )
        }
        tasks.loadMessageInternals(scope, getKoin())
        attaches.forEach { it.updateProgress() }

        val data = tasks.map {
            SenderData(
                task = it,
                state = SendState.SENDING,
                chatParameters = chatParameters
            )
        }

        // Items are added to pending before they are emitted, so a subscriber that arrives in
        // between still gets them from the snapshot.
        mutex.withLock {
            pending.addAll(data)
        }

        data.forEach {
            sendChannel.emit(it)
        }
    }

    /**
     * The snapshot is copied under the mutex, and the lock is released before anything is emitted.
     */
    fun subscribe(chatIds: List<Long>) = flow {
        mutex.withLock {
            pending.filter { it.task.message.chatId in chatIds }
        }.forEach {
            emit(it)
        }

        emitAll(sendChannel.filter { it.task.message.chatId in chatIds })
    }

    companion object
}
