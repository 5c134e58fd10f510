/*
 * Backs the screen for one task: it observes the task by id, builds editable field rows from
 * built-in and contact-defined properties, and writes each field change back through the task
 * repository. One shared task result feeds the `task`, `editable`, performer-row and list-state
 * flows, and `items` joins the field rows with the performer rows. The init block builds the rows
 * once from the first loaded task, and it also listens for a socket delete event that closes the
 * screen. Save failures go to `events` as dialogs or toasts, or are written into the matching
 * field row. When the view model is cleared, an edited description is saved.
 */
package app.tasks.screen

import android.app.NotificationManager
import android.content.Context
import app.attachment.field.AttachmentsFieldItem
import app.attachment.field.VisibilityProvider
import app.attachment.field.PropertyItem
import app.attachment.field.SpinnerFieldItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.createCustomField
import app.chat2.ChatRepository
import app.config.AppFeatures
import app.config.AppSettings
import app.di2.tokenId
import app.route.SocketClient
import app.ui3.CloseAction
import app.ui3.DefaultDialog
import app.ui3.MessageDialog
import app.navigation.RequestResult
import app.items3.DecoratedItem
import app.navigation.TaggedCoroutineHost
import app.ui3.ToastMessage
import app.parcel.ListState
import app.selection.UserSelectionRequest
import app.results.loadUsers
import app.task.field.DueDateFieldItem
import app.task.field.TaskKindFieldItem
import app.task.field.TaskLinkFieldItem
import app.task.field.TaskPerformersItem
import app.tasks.R
import app.tasks.TaskRepository
import app.chat4.ChatDestination
import app.chat4.toChatDestination
import app.deals.list.ActionButtonItem
import app.items2.UserItem
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.Priority
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.Task
import co.quateto.core.model.TaskKind
import co.quateto.core.model.request.TaskRequest
import co.quateto.core.model.request.toRequest
import co.quateto.core.model.taskError
import com.belbero.model.attachment.AttachType
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import com.belbero.networking.LoadResult
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import retrofit2.HttpException
import tasks.PriorityAdapter

class TaskViewModel(private val taskId: Long) : TaggedCoroutineHost() {
    private val taskRepository: TaskRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val session: AppSettings by inject()
    private val onlineProvider: OnlineProvider by inject()
    private val eventsRepository: SocketClient by inject()
    private val context: Context by inject()

    /**
     * Eager sharing with a replay of 1 keeps a single repository observation alive for the whole
     * view model. Every derived flow therefore gets the latest result at once instead of starting
     * its own observation.
     */
    private val taskResultFlow = taskRepository.observeById(taskId).shareIn(scope, SharingStarted.Eagerly, 1)

    /**
     * Results whose data is null are dropped, so `task.first()` suspends until a task is actually
     * available.
     */
    val task: Flow<Task> = taskResultFlow.mapNotNull { it.data }

    /**
     * The chat is fetched again each time the task is emitted. A task with no chatId maps to null.
     */
    val chat: Flow<Chat?> = task.map { task ->
        task.chatId?.let { chatRepository.getChat(it) }
    }.map { it?.data }

    /**
     * Starts as false and stays false for results without data. It is a StateFlow so that field
     * rows given it can follow later changes.
     */
    val editable = taskResultFlow.map {
        (it.data?.editable == true)
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * One-shot results such as close, dialogs and toasts. A MutableSharedFlow without replay drops
     * values emitted while nobody collects.
     */
    val events = MutableSharedFlow<RequestResult>()

    val taskState = MutableStateFlow<ChatDestination?>(null)
    val itemsState = MutableStateFlow(emptyList<DecoratedItem<*>>())

    /**
     * With channels on, there is no performer section. Otherwise a header button comes first,
     * showing the add-performer label only when the task is editable, followed by one row per
     * performer. `state` reads a non-empty list as a sign that the performers are ready.
     */
    private val performersFlow = task.map {
        if (AppFeatures.hasChannels()) {
            emptyList<DecoratedItem<*>>()
        } else {
            listOf(ActionButtonItem(R.string.task_performers, R.string.task_add_performer.takeIf { _ -> it.editable })) +
                UserItem.createUserItems(it.performers, onlineProvider)
        }
    }.shareIn(scope, SharingStarted.Eagerly, 1)

    /**
     * Several states can be emitted in one pass. A Loading result is always followed by LOADING,
     * and if it carries data with performers ready, LIST follows. A 403 Failure gives ERROR, and
     * any other failure emits nothing unless it carries data.
     */
    val state: Flow<ListState> = combineTransform(taskResultFlow, performersFlow) { result, performers ->
        if (result is LoadResult.Loading || performers.isEmpty() && !AppFeatures.hasChannels()) {
            emit(ListState.LOADING)
        }
        if (result is LoadResult.Failure) {
            val error = result.error
            // Access denied is reported as an error state
            if (error is HttpException && result.code == 403 ||
                error is ResponseException && error.response.status == HttpStatusCode.Forbidden
            ) {
                emit(ListState.ERROR)
            }
        }
        if (result.data != null && (performers.isNotEmpty() || AppFeatures.hasChannels())) {
            emit(ListState.LIST)
        }
    }

    /**
     * Field rows come first and performer rows after them.
     */
    val items = combine(itemsState, performersFlow) { items, performersState ->
        items + performersState
    }

    init {
        scope.launch {
            // The built-in rows all use id -1 and come in the order content, due date, priority.
            val linkedAllProperties = mutableListOf<Property>(
                Property(-1, "", PropertyType.CONTENT, DataType.STATIC, false, EntityType.TASK, true),
                Property(
                    -1,
                    context.getString(R.string.item_task_property_due_at),
                    PropertyType.DATE_TIME,
                    DataType.STRING,
                    false,
                    EntityType.TASK,
                    true
                ),
                Property(
                    -1,
                    context.getString(R.string.item_task_property_priority),
                    PropertyType.PRIORITY,
                    DataType.LIST,
                    false,
                    EntityType.TASK,
                    true
                ),
            )
            if (!AppFeatures.hasChannels()) {
                // Index 1 puts the link row right after content, giving content, linked, due date,
                // priority.
                linkedAllProperties.add(1, Property(-1, "", PropertyType.LINKED, DataType.STATIC, false, EntityType.TASK, true))
            }
            // Task properties defined in the contact repository are appended after the built-in
            // rows.
            linkedAllProperties.addAll(session.contactRepository.propertiesOf(EntityType.TASK))

            // The rows are built once from this first snapshot. Later task emissions update the
            // rows only through the flows the rows were given.
            val task = task.first()
            val destination = task.toChatDestination()
            taskState.emit(destination)

            val properties = linkedAllProperties.toMutableList()
            // Without a destination there is nothing to link to
            if (destination == null) {
                properties.removeAll { it.field == PropertyType.LINKED }
            }

            // Property types not handled here fall to `else` and yield null, which `mapNotNull`
            // drops, so those properties get no row.
            val fieldItems = properties.mapNotNull { property ->
                when (property.field) {
                    // A task without a kind is shown as CALL.
                    PropertyType.CONTENT -> TaskKindFieldItem(
                        property,
                        editable,
                        task.kind ?: TaskKind.CALL,
                        task.content
                    )
                    PropertyType.LINKED -> TaskLinkFieldItem(property, editable, destination, false, true)
                    PropertyType.DATE_TIME -> DueDateFieldItem(property, editable, task.dueAt)
                    // `indexOf` gives -1 when the task's priority matches no value, for example
                    // when it is null.
                    PropertyType.PRIORITY -> SpinnerFieldItem<Priority>(
                        property,
                        Priority.values().indexOf(task.priority),
                        PriorityAdapter(),
                        editable,
                        R.drawable.ic_priority
                    )
                    PropertyType.PERFORMERS -> TaskPerformersItem(property, task.performers, editable, job)
                    // The task's stored value is matched by property id. A property the task has
                    // no value for gets null.
                    PropertyType.CUSTOM -> property.createCustomField(
                        task.properties.firstOrNull { it.id == property.id },
                        editable,
                        job
                    )
                    else -> null
                }
            }

            // Every row gets a top offset of 20 and the item background, except link and content
            // rows, which are reset to 0. `watchForField` then attaches saving to each row.
            fieldItems.forEach { item ->
                item.setTopOffset(20).backgroundColor(R.color.item_background)
                if (item is TaskLinkFieldItem || item is TaskKindFieldItem) {
                    item.setTopOffset(0)
                }
                watchForField(item)
            }
            // Only the final row gets the bottom offset and shadow, and it loses its divider. The
            // last row that provides visibility is switched visible.
            fieldItems.lastOrNull()?.setBottomOffset(16)?.bottomShadow()?.divider(false)
            (fieldItems.lastOrNull { it is VisibilityProvider } as? VisibilityProvider)?.visible?.value = true

            // The list is published only after every row is configured, so `items` never shows
            // half-set-up rows.
            itemsState.value = fieldItems
        }

        // The selection completes, and listening ends, only on a task-delete event for this task
        // id. That event sends CloseAction to the screen.
        scope.launchTagged("taskDelete") {
            eventsRepository.select<Unit> { event, completion ->
                if (event is DeleteEvent && event.key == EventKey.TASK_DELETE && event.entityId == taskId) {
                    events.emit(CloseAction)
                    completion.complete(Unit)
                }
            }
        }
    }

    /**
     * Only plain user entries are kept from the selection. Their ids are appended to the
     * performers of the latest task: performers [1, 2] with user 3 selected send [1, 2, 3].
     */
    fun awaitSelectPerformers() {
        scope.launch {
            val selected = UserSelectionRequest.loadUsers().filterIsInstance<SelectableUser.User>()
            taskRepository.updateTask(
                id = taskId,
                request = TaskRequest(
                    performerIds = task.first().performers.map { it.id } + selected.map { it.user.id }
                )
            )
        }
    }

    /**
     * Two performers on an open task give true. A single performer, or any doneAt value, gives
     * false.
     */
    suspend fun canKickUser(): Boolean {
        val task = task.first()
        return task.performers.size > 1 && task.doneAt == null
    }

    fun cancelNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification id is `taskId.hashCode()`. For a `Long` below 2^31 this is the value
        // itself, so 42 gives 42. Task notifications are posted with the tag "tasks".
        notificationManager.cancel("tasks", taskId.hashCode())
    }

    /**
     * The flow is cold, so the delete request runs only when the flow is collected, and again on
     * each collection. It emits exactly one result: CloseAction on success, an error dialog
     * otherwise.
     */
    fun delete() = flow<RequestResult> {
        val result = taskRepository.deleteTask(taskId)
        emit(
            if (result is LoadResult.Success) {
                CloseAction
            } else {
                MessageDialog(
                    R.string.task_delete_error_title,
                    R.string.task_delete_error_message,
                    R.string.task_delete_error_action
                )
            }
        )
    }

    /**
     * The current user is matched by comparing the session token id with the user id.
     */
    fun isCurrentUser(user: User) = session.settingsService.tokenId() == user.id

    /**
     * NonCancellable lets the update finish even if the scope is cancelled meanwhile. Performers
     * [1, 2, 3] with userId 2 send [1, 3].
     */
    fun kickPerformer(userId: Long) = scope.launch(NonCancellable) {
        taskRepository.updateTask(
            id = taskId,
            request = TaskRequest(
                performerIds = task.first().performers.map { it.id } - userId
            )
        )
    }

    /**
     * Field-level errors are written into the row whose property id matches, and a general message
     * swaps the default dialog for a toast. Exactly one event is emitted per call, and it stays
     * the default dialog when only field errors arrive.
     */
    private suspend fun reportError(result: LoadResult.Failure<Task>, props: List<PropertyItem<*>>) {
        var event: RequestResult = DefaultDialog.DEFAULT
        result.taskError({ message, _, fieldId ->
            props.firstOrNull { it.property.id == fieldId }?.setValue(message.orEmpty())
        }) { message ->
            event = ToastMessage(text = message)
        }
        events.emit(event)
    }

    private suspend fun saveTask(taskRequest: TaskRequest) {
        // NonCancellable keeps a save started from a field collector running even if that
        // collector is cancelled in the middle of the request.
        withContext(NonCancellable) {
            val result = taskRepository.updateTask(
                id = taskId,
                request = taskRequest
            )

            if (result is LoadResult.Failure) {
                // The current rows are read at failure time, so errors target the rows shown now.
                val props = itemsState.value.filterIsInstance<PropertyItem<*>>()
                reportError(result, props)
            }
        }
    }

    // Persists every change made to a field item
    private fun watchForField(item: DecoratedItem<*>) {
        // Branches are checked in order, and only the first match is used. A kind change is saved
        // only when it differs from the latest task. Due date, priority and text values are saved
        // on every emission.
        when (item) {
            is TaskKindFieldItem -> item.kind.collectTagged(item, false) { kind ->
                if (task.first().kind != kind) {
                    saveTask(TaskRequest(kind = kind))
                }
            }

            is DueDateFieldItem -> item.inputFlow.collectTagged(item, false) { dueAt ->
                saveTask(TaskRequest(dueAt = dueAt))
            }

            is SpinnerFieldItem<*> -> if (item.property.field == PropertyType.PRIORITY) {
                item.inputFlow.collectTagged(item, false) { selected ->
                    saveTask(TaskRequest(priority = selected as? Priority))
                }
            }

            is AttachmentsFieldItem -> item.successfulUploadsFlow { attaches ->
                val id = item.property.id
                // Uploads with the same key are sent once. All uploads go in a single request for
                // this property.
                val requests = attaches.distinctBy { it.key }.map { it.toRequest(AttachType.FILE) }
                saveTask(TaskRequest(properties = listOf(PropertyRequest(id, requests))))
            }.launchTagged(item)

            is SimpleFieldItem -> item.inputFlow.collectTagged(item, false) { text ->
                saveTask(TaskRequest(properties = listOf(PropertyRequest(item.property.id, text))))
            }

            is PropertyItem<*> -> if (item.property.field == PropertyType.CUSTOM) {
                // Only property rows that no earlier branch matched reach this point, and of those
                // only custom ones are saved.
                item.inputFlow.collectTagged(item, false) { value ->
                    saveTask(TaskRequest(properties = listOf(PropertyRequest(item.property.id, value))))
                }
            }
        }
    }

    override fun onCleared() {
        // The description is read from the content row before `super.onCleared()` runs, and
        // NonCancellable lets the save complete while the view model is being cleared. Nothing is
        // sent if there is no content row or the text equals the task's content.
        scope.launch(NonCancellable) {
            val content = (itemsState.value.firstOrNull { it is TaskKindFieldItem } as? TaskKindFieldItem)
                ?.getDescription(context) ?: return@launch

            val task = task.first()
            if (task.content == content) return@launch

            saveTask(
                TaskRequest(
                    content = content
                )
            )
        }
        super.onCleared()
    }
}
