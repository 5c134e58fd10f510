/*
 * Keeps a paged list of the users assigned to the entity named by the deeplink, loading pages from
 * the repository and turning them into decorated items. loadItems fetches the first page, replaces
 * the list, publishes a ListState on stateFlow and then starts listening for assignment events.
 * loadPrevious appends a further page keyed by the last user id, and search replaces the list with
 * the results of a query. Assignment events are merged into or removed from the current users, and
 * the result replaces the whole list sorted by id. eventJob holds the one active event
 * subscription, which is cancelled before a new one starts or a search runs.
 */
package assigned

import android.content.Context
import app.coroutines.collectIn
import app.items2.UserItem
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.parcel.ListState
import app.repository2.AssignedRepository
import app.selection.UserSelectionRequest
import co.quateto.core.misc.OnlineProvider
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

open class AssignedDataSource(
    protected val deeplink: AssignedDeeplink,
    parentJob: Job,
) : ListDataSource<DecoratedItem<*>>(job = parentJob) {

    protected val context: Context by inject()
    protected val repository: AssignedRepository by inject()

    protected val onlineProvider: OnlineProvider by inject()

    val stateFlow: MutableStateFlow<ListState> = MutableStateFlow(ListState.LOADING)

    private var eventJob: Job? = null

    private fun publishResultState(
        result: LoadResult<List<User>>,
        stateType: ListState = ListState.EMPTY
    ) {
        // A failure wins over any data, and non-empty data gives LIST. Otherwise the caller's
        // fallback is used: EMPTY_SEARCH from search, EMPTY by default.
        stateFlow.value = when {
            result is LoadResult.Failure<*> -> ListState.ERROR
            !result.data.isNullOrEmpty() -> ListState.LIST
            else -> stateType
        }
    }

    private suspend fun emitPageFrom(
        scope: ItemScope<DecoratedItem<*>>,
        users: List<User>,
        searchQuery: String? = null,
        replaceAll: Boolean = false,
    ) {
        // When appending rather than replacing to a scope that is not complete, the collector runs
        // first, so the old last item loses its bottom decoration before the new items follow it.
        if (!scope.isComplete && !replaceAll) scope.append(createCollector())
        val items = buildItems(users, searchQuery)
        scope.append(
            when {
                // Replacing with no items clears the list, replacing with items swaps everything,
                // and appending inserts.
                items.isEmpty() && replaceAll -> Operation.Companion.clear()
                replaceAll -> Operation.Companion.replaceAll(items)
                else -> Operation.Companion.insert(items)
            },
        )
    }


    protected open fun addUsers(users: List<User>) = operation {
        // Current users come before the new ones, so distinctBy keeps the existing copy of a
        // duplicate. For example, ids 3,7 plus 5,7 give 3,5,7.
        emitPageFrom(
            this,
            items.asSequence().filterIsInstance<UserItem>().map { it.user }
                .plus(users).distinctBy { it.id }.sortedBy { it.id }.toList(),
            null, true
        )
        if (!isComplete) {
            stateFlow.value = ListState.LIST
        }
    }

    protected open fun buildItems(
        users: List<User>,
        searchQuery: String?
    ): List<DecoratedItem<*>> {
        return UserItem.createUserItems(users, onlineProvider)
    }

    protected open fun createCollector(): Operation<DecoratedItem<*>> = object : Operation<DecoratedItem<*>> { override suspend fun execute(adapter: app.items3.ItemAdapter<DecoratedItem<*>>) {
        // Drops the bottom decoration of the current last item before more items are appended.
        val lastItem = adapter.adapterItems.lastOrNull() ?: return
        lastItem.setBottomShadow(false).setBottomOffset(0)
        adapter.fastAdapter?.notifyAdapterItemChanged(adapter.adapterItemCount - 1)
    } }


    /**
     * Gives -1 when there is no UserItem, the same value loadItems and search pass when asking for
     * the first page.
     */
    protected open fun findLastUserId(items: List<DecoratedItem<*>>): Long {
        return items.lastOrNull {
            it is UserItem
        }?.let { it as UserItem }?.user?.id ?: -1L
    }

    protected open fun removeUsers(users: List<User>) = operation {
        val ids = users.map { it.id }
        // Removing every user leaves an empty list, which emitPageFrom turns into a clear.
        emitPageFrom(this,
            items.asSequence().filterIsInstance<UserItem>().map { it.user }.toMutableList()
                .also { it.removeAll { ids.contains(it.id) } },
            null, true
        )
        if (isComplete) {
            stateFlow.value = ListState.EMPTY
        }
    }

    // searchQuery is forwarded to the repository.
    protected open suspend fun loadAssigned(
        userId: Long,
        searchQuery: String? = null
    ): LoadResult<List<User>> = repository.loadAssignedUsers(
        type = deeplink.type.entityType,
        id = deeplink.id,
        limit = threshold,
        userId = userId,
        query = searchQuery,
    )

    fun search(query: String?) {
        if (query.isNullOrBlank()) {
            stop()
            return
        }
        // The subscription is restarted only by loadItems, so assignment events do not change the
        // search results.
        eventJob?.cancel()
        loadOperation(createTagContext("search")) {
            val result = loadAssigned(-1L, query)
            emitPageFrom(this, result.data ?: listOf(), query, true)
            publishResultState(result, ListState.EMPTY_SEARCH)
        }
    }

    /** Loads the list again: the search for [query], or from the first page when there is none. */
    fun reload(query: String?) {
        if (query.isNullOrBlank()) reset() else search(query)
    }

    override fun loadPrevious() = loadOperation(createLockBackwardContext()) {
        emitPageFrom(
            this,
            loadAssigned(findLastUserId(items), null).let {
                it.data ?: listOf()
            },
            null, false
        )
    }

    override fun loadItems() = loadOperation(createLockBackwardContext()) {
        val result = loadAssigned(-1L, null)
        emitPageFrom(this, result.data ?: listOf(), null, true)
        publishResultState(result)
        // Events are observed only after the first page is in place.
        observeAssignEvents()
    }

    override fun onDetached() {
        stateFlow.value = ListState.REFRESH_LOADING
    }

    protected open fun observeAssignEvents() {
        eventJob?.cancel()
        eventJob = UserSelectionRequest.events().collectIn(listScope) {
            (it as? AssignmentEvent)?.takeIf { it.type == deeplink.type && it.id == deeplink.id && it.local }
                ?.let {
                    val users = it.users.map { it.user }

                    if (it.removed) {
                        removeUsers(users)
                    } else {
                        addUsers(users)
                    }
                }
        }
    }

}
