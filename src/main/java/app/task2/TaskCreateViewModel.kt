/*
 * Builds and submits a task-creation form. The form is a list of decorated field items built from
 * fixed task properties plus the task properties from the session's contact repository, and it is
 * published through `fields`. The list is rebuilt each time a task-properties update event
 * arrives, and items that already exist are reused so entered values survive the rebuild. The
 * picker methods suspend on user selection and write the result into the matching item. createTask
 * reads the items back into a TaskRequest, emits the new task id on success, and on failure maps
 * the errors onto fields.
 */
package app.task2

import app.config.AppFeatures
import app.config.AppSettings
import app.ui3.DismissAction
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import android.content.Context
import app.di2.tokenId
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.chat2.ChatRepository
import app.results.loadClients
import client.repository.ClientRepository
import co.quateto.core.model.Priority
import co.quateto.core.model.PropertiesUpdatedEvent
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.Task
import co.quateto.core.model.TaskKind
import co.quateto.core.model.awaitChats
import co.quateto.core.model.request.TaskRequest
import co.quateto.core.model.taskError
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.select.SelectableUser
import com.belbero.networking.LoadResult
import app.feed.item.ButtonItem
import app.feed.item.EntityFieldsItem
import app.attachment.field.AttachmentsFieldItem
import app.attachment.field.DateFieldItem
import app.attachment.field.LinkFieldItem
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.SpinnerFieldItem
import app.attachment.field.TagsFieldItem
import app.attachment.field.VisibilityProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import app.chat4.ChatDestination
import app.chat4.ChatDestination.ClientDestination
import app.chat4.ChatDestination.DealDestination
import app.chat4.ChatDestination.DiscussionDestination
import app.items3.DecoratedItem
import app.route.SocketClient
import org.joda.time.DateTime
import org.koin.core.component.inject
import app.selection.UserSelectionRequest
import app.repository2.CustomTagRepository
import app.tasks.TaskRepository
import app.task.field.DueDateFieldItem
import app.task.field.TaskKindFieldItem
import app.task.field.TaskLinkFieldItem
import app.task.field.TaskPerformersItem
import tasks.PriorityAdapter
import tasks.R
import app.results.loadUsers
import app.user.UserRepository

class TaskCreateViewModel(private val args: TaskCreateArgs) : TaggedCoroutineHost() {

    private val taskRepository: TaskRepository by inject()
    private val clientRepository: ClientRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val userFormatter: UserRepository by inject()
    private val tagRepository: CustomTagRepository by inject()
    private val context: Context by inject()
    private val session: AppSettings by inject()
    private val resourceProvider: SocketClient by inject()

    /**
     * True only when both ids are negative, e.g. chatId = -1 and clientId = -1; the value is
     * handed to a newly built link item.
     */
    val isNewTask = args.chatId < 0L && args.clientId < 0L
    /**
     * Holds the whole rendered form and is replaced as a unit on each rebuild; the other methods
     * find built-in items by their class, taking the first match.
     */
    val fields = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())
    /**
     * Reset from the args on every rebuild, so it reflects the initial link and not later picker
     * choices.
     */
    val selectedLink = MutableStateFlow<ChatDestination?>(null)
    /**
     * Created with no replay, so results emitted while nothing collects are not delivered later.
     */
    val events = MutableSharedFlow<RequestResult>()

    init {
        // The first build runs at construction, and each matching event starts another independent
        // build job.
        loadProperties()
        // Rebuilds the form when the task properties change
        resourceProvider.listenOn(scope) { event ->
            when {
                // Events for other entity types, and events of other classes, fall through the
                // when and trigger nothing.
                event is PropertiesUpdatedEvent && event.trackable.entityType ==
                        EntityType.TASK -> loadProperties()
            }
        }
    }

    /**
     * The order of the property list fixes the rendered order: content, then due date and
     * priority, with linked and performers added when the feature check fails, followed by custom
     * properties.
     */
    private fun loadProperties(): Job =
        scope.launch(Dispatchers.Default) {
            // A single-value flow that is shared by every newly built item in this pass.
            val fieldState = flowOf(true)
            val fields = mutableListOf<Property>()
            // Built-in properties all use id -1, so they are matched by field type below rather
            // than by id.
            fields.add(
                Property(
                    -1L,
                    "",
                    PropertyType.CONTENT,
                    DataType.STATIC,
                    false,
                    EntityType.TASK,
                    true
                )
            )
            fields.add(
                Property(
                    -1L,
                    context.getString(R.string.task_field_due_at),
                    PropertyType.DATE_TIME,
                    DataType.STRING,
                    false,
                    EntityType.TASK,
                    true
                )
            )
            fields.add(
                Property(
                    -1L,
                    context.getString(R.string.task_field_priority),
                    PropertyType.PRIORITY,
                    DataType.LIST,
                    false,
                    EntityType.TASK,
                    true
                )
            )
            // Linked is inserted at index 1, which gives the order content, linked, due date,
            // priority, performers.
            if (!AppFeatures.hasLinkedTasks()) {
                fields.add(
                    1,
                    Property(
                        -1L,
                        "",
                        PropertyType.LINKED,
                        DataType.STATIC,
                        false,
                        EntityType.TASK,
                        true
                    )
                )
                fields.add(
                    Property(
                        -1L,
                        context.getString(R.string.task_field_assigned),
                        PropertyType.PERFORMERS,
                        DataType.LIST,
                        false,
                        EntityType.TASK,
                        true
                    )
                )
            }
            // Custom task properties are appended after the built-ins; their ids are what
            // PropertyRequest later sends.
            fields.addAll(session.contactRepository.propertiesOf(EntityType.TASK))

            var initialLink: ChatDestination? = null
            // A client id takes precedence: for clientId = 7 and chatId = 3 the link is client 7.
            // If both ids are -1 there is no initial link.
            when {
                args.clientId == -1L && args.chatId != -1L -> {
                    val chat = chatRepository.fetchChat(args.chatId)
                    // A failed fetch (null data) or a chat subtype other than discussion or deal
                    // leaves the link null.
                    initialLink = chat.data?.let {
                        when (it.chatSubtype) {
                            SubTypeChat.DISCUSSION -> DiscussionDestination(it.id, it.name)
                            SubTypeChat.DEAL -> DealDestination(it.id, it.name)
                            else -> null
                        }
                    }
                }

                args.clientId != -1L -> {
                    val client = clientRepository.getById(args.clientId).data
                    initialLink = client?.let { ClientDestination(it.id, it.fullName) }
                }
            }
            selectedLink.value = initialLink

            // Items that already exist keep their state
            val currentFields = this@TaskCreateViewModel.fields.value.filterIsInstance<PropertyItem<*>>()
            var properties: List<DecoratedItem<*>> = fields.mapNotNull { item ->
                when (item.field) {
                    PropertyType.CONTENT -> currentFields.filterIsInstance<TaskKindFieldItem>()
                        .firstOrNull()
                        ?: TaskKindFieldItem(item, fieldState, TaskKind.CALL, args.content)

                    PropertyType.LINKED -> currentFields.filterIsInstance<TaskLinkFieldItem>()
                        .firstOrNull()
                        ?: TaskLinkFieldItem(item, fieldState, initialLink, isNewTask, false)

                    PropertyType.DATE_TIME -> currentFields.filterIsInstance<DueDateFieldItem>()
                        .firstOrNull()
                        ?: DueDateFieldItem(item, fieldState, if (args.dueAt != -1L) DateTime(args.dueAt) else null)

                    // A new priority spinner starts at index 0 of PriorityAdapter.
                    PropertyType.PRIORITY -> currentFields.filterIsInstance<SpinnerFieldItem<*>>()
                        .firstOrNull()
                        ?: SpinnerFieldItem(item, 0, PriorityAdapter(), fieldState, R.drawable.ic_priority)

                    // The current user, resolved from the settings token id, becomes the default
                    // performer; this fetch only runs when no performers item exists yet.
                    PropertyType.PERFORMERS -> currentFields.filterIsInstance<TaskPerformersItem>()
                        .firstOrNull()
                        ?: TaskPerformersItem(
                            item, userFormatter.fetchByIdsOrLoad(listOf(session.settingsService.tokenId())).data.orEmpty(),
                            fieldState, job
                        )

                    // Custom properties with an unhandled data type, and any other field type, map
                    // to null and are dropped by mapNotNull.
                    PropertyType.CUSTOM -> when (item.dataType) {
                        DataType.STRING -> currentFields.filterIsInstance<SimpleFieldItem>()
                            .firstOrNull { it.property.id == item.id }
                            ?: SimpleFieldItem(item, null, fieldState)


                        DataType.NUMBER -> currentFields.filterIsInstance<SimpleFieldItem>()
                            .firstOrNull { it.property.id == item.id }
                            ?: SimpleFieldItem(
                                item, null,
                                fieldState, R.drawable.ic_number
                            )


                        DataType.DATE -> currentFields.filterIsInstance<DateFieldItem>()
                            .firstOrNull { it.property.id == item.id }
                            ?: DateFieldItem(item, null, fieldState)


                        DataType.ATTACHMENT -> currentFields.filterIsInstance<AttachmentsFieldItem>()
                            .firstOrNull { it.property.id == item.id }
                            ?: AttachmentsFieldItem(item, emptyList(), fieldState)


                        DataType.LINK -> currentFields.filterIsInstance<LinkFieldItem>()
                            .firstOrNull { it.property.id == item.id }
                            ?: LinkFieldItem(item, null, fieldState)


                        DataType.MULTI_SELECT -> currentFields.filterIsInstance<TagsFieldItem>()
                            .firstOrNull { it.property.id == item.id }
                            ?: TagsFieldItem(
                                item, fieldState,
                                { tagRepository.tagsByIds(TagPropertyId.Custom(item.id), it).data.orEmpty() },
                                emptyList(),
                                job
                            )


                        else -> null
                    }

                    else -> null
                }
            }

            // Every item gets a 20 top offset and the item background; the kind and link items are
            // then set back to 0 so they sit flush.
            properties.forEach {
                it.setTopOffset(20).backgroundColor(R.color.item_background)
                if (it is TaskLinkFieldItem || it is TaskKindFieldItem) {
                    it.setTopOffset(0)
                }
            }

            (properties.lastOrNull { it is VisibilityProvider } as? VisibilityProvider)?.visible?.value = true

            // The create button always follows the fields, so the list is never empty at the
            // lastOrNull calls below.
            properties = properties + ButtonItem(R.string.task_create).setTopOffset(24)
                .backgroundColor(R.color.item_background)


            // The entity-fields item is added only for profiles that are not users and only when
            // linked tasks are off.
            if (!session.profile.isUser && !AppFeatures.hasLinkedTasks()) {
                properties += EntityFieldsItem.create(context, EntityType.TASK)
            }

            // Only the final item, either the button or the entity-fields item, gets the closing
            // shadow and no divider.
            properties.lastOrNull()?.let {
                it.divider(false).setBottomOffset(16).bottomShadow()
            }

            this@TaskCreateViewModel.fields.value = properties

        }

    /**
     * In a safe-call assignment the right side runs only if the link item and its flow exist, so
     * without a link item the client picker is never awaited. After a link is picked, the
     * performers are reset to the current user.
     */
    fun awaitLinkToClient() {
        scope.launch {
            fields.value.firstOrNull { it is TaskLinkFieldItem }
                ?.let { it as TaskLinkFieldItem }
                ?.valueFlow
                ?.value = UserSelectionRequest.loadClients()
                .first()
                .let { ClientDestination(it.id, it.fullName) }

            fields.value.firstOrNull { it is TaskPerformersItem }?.let { it as TaskPerformersItem }?.users?.value =
                userFormatter.fetchByIdsOrLoad(listOf(session.settingsService.tokenId())).data.orEmpty()
        }
    }

    /**
     * Same flow as awaitLinkToClient, but the first picked chat is stored as a deal link.
     */
    fun awaitLinkToDeal() {
        scope.launch {
            fields.value.firstOrNull { it is TaskLinkFieldItem }
                ?.let { it as TaskLinkFieldItem }
                ?.valueFlow
                ?.value = UserSelectionRequest.awaitChats()
                .first()
                .let { DealDestination(it.id, it.name) }

            fields.value.firstOrNull { it is TaskPerformersItem }?.let { it as TaskPerformersItem }?.users?.value =
                userFormatter.fetchByIdsOrLoad(listOf(session.settingsService.tokenId())).data.orEmpty()
        }
    }

    /**
     * Same flow again, with the first picked chat stored as a discussion link.
     */
    fun awaitLinkToDiscussion() {
        scope.launch {
            fields.value.firstOrNull { it is TaskLinkFieldItem }
                ?.let { it as TaskLinkFieldItem }
                ?.valueFlow
                ?.value = UserSelectionRequest.awaitChats()
                .first()
                .let { DiscussionDestination(it.id, it.name) }

            fields.value.firstOrNull { it is TaskPerformersItem }?.let { it as TaskPerformersItem }?.users?.value =
                userFormatter.fetchByIdsOrLoad(listOf(session.settingsService.tokenId())).data.orEmpty()
        }
    }

    /**
     * Only SelectableUser.User entries survive the filter; the result replaces, not extends, the
     * performers list.
     */
    fun awaitUsersSelection() {
        scope.launch {
            val users = UserSelectionRequest.loadUsers()
                .filterIsInstance<SelectableUser.User>()
                .map { it.user }
            this@TaskCreateViewModel.fields.value.firstOrNull { it is TaskPerformersItem }
                ?.let { it as TaskPerformersItem }
                ?.users?.value = users
        }
    }

    /**
     * The launch is NonCancellable on Dispatchers.Default, so a started request and its result
     * handling run to the end.
     */
    fun createTask() {
        // The request is finished even if the screen goes away
        scope.launch(Dispatchers.Default + NonCancellable) {
            val fields = this@TaskCreateViewModel.fields.value.filterIsInstance<PropertyItem<*>>()
            val taskKindField = fields.filterIsInstance<TaskKindFieldItem>().firstOrNull()
            val linkField = fields.filterIsInstance<TaskLinkFieldItem>().firstOrNull()
            val dueAtField = fields.filterIsInstance<DueDateFieldItem>().firstOrNull()
            // Unlike the other fields, priority is required: it is found by field type and cast
            // directly to a priority spinner.
            val priorityField =
                fields.firstOrNull { it.property.field == PropertyType.PRIORITY } as SpinnerFieldItem<Priority>

            val subject = taskKindField?.getDescription(context)
            val taskKind = taskKindField?.kind?.value
            // The priority is the adapter item at the spinner's currently selected index.
            val priority = priorityField.adapter.getItem(priorityField.selectedIndex.value) as Priority
            val dueAt = dueAtField?.date?.value
            // Without a performers item, e.g. when linked tasks are on, the task is assigned to
            // the profile's own id.
            val performers = fields.filterIsInstance<TaskPerformersItem>().firstOrNull()
                ?.users?.value?.map { it.id } ?: listOf(session.profile.id)
            val link = linkField?.valueFlow?.value

            // The link fills at most one id slot: deal and discussion ids go in the first, client
            // ids in the second, and no link leaves both null.
            val taskRequest = TaskRequest(
                subject,
                priority,
                dueAt,
                performers,
                when (link) {
                    is DealDestination -> link.id
                    is DiscussionDestination -> link.id
                    else -> null
                },
                when (link) {
                    is ClientDestination -> link.id
                    else -> null
                },
                taskKind,
                fields.filter { it.property.field == PropertyType.CUSTOM }
                    .map { customProperty ->
                        PropertyRequest(
                            customProperty.property.id,
                            customProperty.rawValue
                        )
                    }
            )

            val result = taskRepository.createTask(taskRequest)
            // Success emits the new task id. Failure routes to error mapping. Any other LoadResult
            // emits nothing.
            if (result is LoadResult.Success) {
                AnalyticsTracker.track(AnalyticsEvent.TASK_CREATED, mapOf("from" to args.from))
                events.emit(LongValueAction(result.payload.id))
            } else if (result is LoadResult.Failure) {
                submitTask(result, this@TaskCreateViewModel.fields.value.filterIsInstance<PropertyItem<*>>())
                // Setting the create button's enabled flag to true after a failure makes it usable
                // again.
                this@TaskCreateViewModel.fields.value.filterIsInstance<ButtonItem>().firstOrNull()?.enabled?.value = true
            }
        }
    }

    /**
     * Emits exactly one event: a toast if taskError reports a general message (the last one wins),
     * otherwise DismissAction.
     */
    private suspend fun submitTask(
        result: LoadResult.Failure<Task>,
        fields: List<PropertyItem<*>>
    ) {
        var message: RequestResult = DismissAction
        // Field errors are written into the item whose property id matches; a null property id
        // matches nothing and the error is dropped.
        result.taskError(
            { error, _, propertyId ->
                val property = fields.firstOrNull { propertyId != null && it.property.id == propertyId }
                property?.setValue(error.orEmpty())
            },
            {
                message = ToastMessage(text = it)
            }
        )
        events.emit(message)
    }

    /**
     * Clears the link and resets the performers to the current user, matching the state after a
     * picker replaces the link.
     */
    fun detachLinkedEntity() {
        scope.launch {
            fields.value.filterIsInstance<TaskLinkFieldItem>().firstOrNull()?.valueFlow?.value = null
            fields.value.filterIsInstance<TaskPerformersItem>().firstOrNull()?.users?.value =
                userFormatter.fetchByIdsOrLoad(listOf(session.settingsService.tokenId())).data.orEmpty()
        }
    }

    /**
     * selectedLink is written only in loadProperties, so what the link field currently shows is
     * returned when the field exists, and the link derived from the args otherwise.
     */
    fun getCurrentLink(): ChatDestination? {
        // When a link item exists its value wins even if null, so a detached link is not replaced
        // by selectedLink.
        fields.value.filterIsInstance<TaskLinkFieldItem>().firstOrNull()?.let { return it.valueFlow?.value }
        return selectedLink.value
    }
}
