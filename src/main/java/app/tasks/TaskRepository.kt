package app.tasks

import app.db.dao.ReadingDao
import app.di2.ProfileStore
import app.di2.IdTokenStore
import app.di2.tokenId
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.Task
import co.quateto.core.model.TaskStatus
import co.quateto.core.model.request.TaskRequest
import co.quateto.core.model.request.TaskStateRequest
import com.belbero.networking.LoadResult
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.TypeQualifier

class TaskRepository : KoinComponent {

    private val apiService: ApiV3Service by inject()
    private val httpClient: HttpClient by inject()
    private val chatRepository: ReadingDao by inject()
    private val preferences: IdTokenStore by inject()
    private val session: ProfileStore by inject()
    /**
     * The Task type qualifier selects this particular LongKeyCache binding from the container.
     */
    private val taskCache: cache.LongKeyCache<Task> by inject(TypeQualifier(Task::class))

    /**
     * Определяет, является ли задача клиентской.
     *
     * Сначала сравнивается [Task.clientId], затем — клиенты чата [Task.chatId].
     *
     * @param task Задача.
     * @param clientId Идентификатор клиента.
     */
    suspend fun isClientTask(task: Task, clientId: Long): Boolean {
        // A direct client match returns without a database lookup. Otherwise a task with no chat,
        // a chat with no reading stat, or a stat with no clients all count as not belonging to the
        // client.
        if (task.clientId == clientId) return true
        val chatId = task.chatId ?: return false
        val reading = chatRepository.findReadingStat(chatId)
        return reading?.clients?.any { it.clientId == clientId } ?: false
    }

    /**
     * Creates a paging list of the company's tasks.
     *
     * @param scope Coroutine scope used by the paging list.
     * @return [TasksPaging] providing paged list of the company's tasks.
     */
    fun observeCompanyTasks(scope: Job): TasksPaging {
        // Without a company id the paging list is still built, using -1 as the company id.
        val companyId = session.value.companyId ?: -1L
        return TasksPaging.createAllTasks(companyId, scope)
    }

    /**
     * Creates a paging list of the current user's tasks.
     *
     * @param scope Coroutine scope used by the paging list.
     * @return [TasksPaging] providing paged list of the current user's tasks.
     */
    fun observeTasks(scope: Job): TasksPaging {
        // The stored token id is the user id for the "my tasks" list.
        val userId = preferences.tokenId()
        return TasksPaging.createMyTasks(userId, scope)
    }

    /**
     * Observes the task [id] from the cache and refreshes it from the server.
     */
    fun observeById(id: Long) = flowRequest(
        requestBlock = {
            val response = httpClient.request {
                url("tasks/$id")
                method = HttpMethod.Get
            }
            if (response.status.isSuccess()) {
                response.body<Task>()
            } else {
                // Any non-2xx status becomes a ResponseException carrying the request URL, so an
                // error body is never decoded as a Task and the flow sees a failure.
                throw ResponseException(response, response.request.url.toString())
            }
        }
    ) {
        setFlowBlock {
            // The cache entry for this id is the flow's source. The fetched task is not emitted
            // directly; it reaches observers only after the success block writes it into the
            // cache.
            taskCache.observe(id).filterNotNull()
        }

        setOnSuccessBlock { snapshot ->
            cacheTask(snapshot.payload)
        }
    }

    /**
     * Creates a paging list of tasks for a specific client.
     *
     * @param clientId Identifier of the client.
     * @param scope Coroutine scope used by the paging list.
     * @return [TasksPaging] providing paged list of tasks for the client.
     */
    fun observeByClientId(clientId: Long, scope: Job): TasksPaging {
        return TasksPaging.createClientTasks(clientId, scope)
    }

    /**
     * Creates a paging list of tasks for a specific chat.
     *
     * @param chatId Identifier of the chat.
     * @param scope Coroutine scope used by the paging list.
     * @return [TasksPaging] providing paged list of tasks for the chat.
     */
    fun observeByChatId(chatId: Long, scope: Job): TasksPaging {
        return TasksPaging.createChatTasks(chatId, scope)
    }

    /**
     * Creates a paging list of tasks.
     *
     * @param scope Coroutine scope used by the paging list.
     * @return [TasksPaging] providing paged list of tasks.
     */
    fun observeAllTasks(scope: Job): TasksPaging {
        return TasksPaging.createCompletedTasks(scope)
    }

    suspend fun cacheTask(task: Task) {
        taskCache.put(task.id, task)
    }

    suspend fun cacheTasks(tasks: List<Task>) {
        // Tasks are keyed by id, so if the list repeats an id, the later task wins. An empty list
        // writes nothing.
        taskCache.putAll(tasks.associateBy { it.id })
    }

    suspend fun createTask(request: TaskRequest) = suspendRequest(
        requestBlock = {
            apiService.createTask(request)
        }
    ) {
        setOnSuccessBlock { snapshot ->
            cacheTask(snapshot.payload)
        }
    }

    /**
     * Creates a paging list of tasks created by current user.
     *
     * @param context Coroutine scope used by the paging list.
     * @return [TasksPaging] providing paged list of tasks created by the user.
     */
    fun observeTaskStream(context: Job): TasksPaging = TasksPaging.createCreatedByMeTasks(
        author = preferences.tokenId(),
        scope = context
    )

    /**
     * Evicts a task from the repository's local cache.
     *
     * @param id Identifier of the task to evict.
     */
    fun evictTask(id: Long) {
        // This removes only the local copy; the server is not contacted.
        taskCache.remove(id)
    }

    /**
     * Deletes a task by ID from the server and, on success, evicts its cached entry.
     *
     * @param id Task identifier to delete.
     * @return [LoadResult] wrapping the request outcome.
     */
    suspend fun deleteTask(id: Long) = suspendRequest(
        requestBlock = {
            apiService.deleteTask(id)
        }
    ) {
        setOnSuccessBlock {
            // The cache is cleared only after the server confirms the delete. A failed delete
            // leaves the cached entry in place.
            evictTask(id)
        }
    }

    /**
     * Updates a task by ID and caches the server response.
     *
     * @param id Task identifier to update.
     * @param request Update payload.
     * @return [LoadResult] wrapping the request outcome.
     */
    suspend fun updateTask(id: Long, request: TaskRequest) = suspendRequest(
        requestBlock = {
            apiService.updateTask(id, request)
        }
    ) {
        // The cache stores the server's version of the task, not the request payload, so fields
        // set by the server are kept.
        setOnSuccessBlock { snapshot ->
            cacheTask(snapshot.payload)
        }
    }

    /**
     * Marks a task as done or undone and caches the server response.
     *
     * @param id Task identifier.
     * @param done `true` for DONE, `false` for UNDONE.
     * @return [LoadResult] wrapping the request outcome.
     */
    suspend fun switchTaskState(id: Long, done: Boolean) = suspendRequest(
        requestBlock = {
            val state = if (done) TaskStatus.DONE else TaskStatus.UNDONE
            apiService.switchTaskState(id, TaskStateRequest(state))
        }
    ) {
        // Caching the response updates doneAt, which moves the task between the open and completed
        // lists below.
        setOnSuccessBlock { snapshot ->
            cacheTask(snapshot.payload)
        }
    }

    /**
     * Retrieves open (not completed) tasks for a specific chat.
     *
     * @param chatId Identifier of the chat.
     * @return List of open tasks sorted by due date.
     */
    fun getOpenTasksForChat(chatId: Long): List<Task> {
        // These queries read only what is currently cached, with no server call. Open means doneAt
        // is null. Tasks with equal dueAt keep the snapshot's order.
        return taskCache.snapshot()
            .values
            .filter { it.chatId == chatId && it.doneAt == null }
            .sortedBy { it.dueAt }
    }

    /**
     * Retrieves open (not completed) tasks for a specific client.
     *
     * @param clientId Identifier of the client.
     * @return List of open tasks sorted by due date.
     */
    fun getOpenTasksForClient(clientId: Long): List<Task> {
        return taskCache.snapshot()
            .values
            .filter { it.clientId == clientId && it.doneAt == null }
            .sortedBy { it.dueAt }
    }

    /**
     * Retrieves all completed tasks.
     *
     * @return List of completed tasks sorted by due date.
     */
    fun getCompletedTasks(): List<Task> {
        return taskCache.snapshot()
            .values
            .filter { it.doneAt != null }
            .sortedBy { it.dueAt }
    }

    /**
     * Retrieves all open (not completed) tasks.
     *
     * @return List of all open tasks sorted by due date.
     */
    fun getOpenTasks(): List<Task> {
        return taskCache.snapshot()
            .values
            .filter { it.doneAt == null }
            .sortedBy { it.dueAt }
    }

    /**
     * Retrieves open (not completed) tasks of a specific user.
     *
     * @param userId Identifier of the user.
     * @return List of open tasks for the user sorted by due date.
     */
    fun getOpenTasksForUser(userId: Long): List<Task> {
        return taskCache.snapshot()
            .values
            .filter { it.user.id == userId && it.doneAt == null }
            .sortedBy { it.dueAt }
    }

    /**
     * Retrieves open (not completed) tasks where the specified user is a performer.
     *
     * @param userId Identifier of the user (performer).
     * @return List of open tasks where user is a performer, sorted by due date.
     */
    fun getOpenTasksForPerformer(userId: Long): List<Task> {
        // This matches any entry in performers, unlike getOpenTasksForUser, which matches only the
        // task's own user.
        return taskCache.snapshot()
            .values
            .filter { task ->
                task.performers.any { it.id == userId } && task.doneAt == null
            }
            .sortedBy { it.dueAt }
    }
}
