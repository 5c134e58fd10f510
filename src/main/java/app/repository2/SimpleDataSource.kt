/*
 * Holds raw records in memory, maps them to decorated rows and pushes those rows into the paged
 * list through ListDataSource operations, while exposing the load state and search query as flows.
 * loadItems and loadPrevious fill the records from fetches and both go through render, which picks
 * the list operation and the resulting state. Changing the query or calling setLoading resets the
 * state and calls stop(). When observeNotifications is set, socket events go to overridable hooks
 * and may re-render.
 */
package app.repository2

import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.parcel.ListState
import app.route.SocketClient
import co.quateto.core.model.NotificationEvent
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.inject

/**
 * The parent gets bucketSize and a third of it by integer division, so 30 gives 10.
 */
abstract class SimpleDataSource<T>(
    private val loadOnStart: Boolean = false,
    private val observeNotifications: Boolean = false,
    bucketSize: Int = 30,
    parentJob: Job
) : ListDataSource<DecoratedItem<*>>(bucketSize, bucketSize / 3, parentJob) {

    private val socketClient: SocketClient by inject()

    protected val items: MutableList<T> = mutableListOf()

    private val _loadState = MutableStateFlow(ListState.LOADING)
    private val _query = MutableStateFlow("")

    val query: MutableStateFlow<String>
        get() = _query

    val loadStateFlow: StateFlow<ListState>
        get() = _loadState

    /**
     * A snapshot, so later changes to items do not show through it.
     */
    protected val itemsCopy: List<T>
        get() = items.toList()

    /**
     * Needs more than two characters: "ab" fails, "abc" passes.
     */
    fun isQueryLongEnough() = _query.value.length > 2

    fun setLoading(loading: Boolean) {
        _loadState.value = when {
            loading -> ListState.LOADING
            else -> ListState.REFRESH_LOADING
        }

        stop()
    }

    fun setQuery(value: String) {
        // Subclasses can override isChanged; an unchanged query leaves the state and loading
        // untouched.
        if (isChanged(_query.value, value)) {
            _query.value = value
            setLoading(true)
        }
    }

    protected open fun isChanged(current: String, updated: String) = current != updated

    protected abstract suspend fun mapToItems(items: List<T>): List<DecoratedItem<*>>

    init {
        if (observeNotifications) {
            socketClient.listenOn(listScope) { event ->
                onNotification(event)

                operation {
                    // processEvent gets the rows currently shown, while shouldReload gets the raw
                    // records.
                    processEvent(event, this.items)
                    if (shouldReload(event, this@SimpleDataSource.items)) {
                        render(this)
                    }
                }
            }
        }
    }

    protected open suspend fun fetchInitial(): List<T> = emptyList()

    protected abstract suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<T>>

    protected suspend fun render(scope: ItemScope<DecoratedItem<*>>) {
        val currentItems = scope.items
        val newItems = mapToItems(items)

        // Cases are checked in order: no rows yet inserts at 0, identical rows append an empty
        // operation, no new rows clears, otherwise all current rows are replaced from the first.
        val operation = when {
            currentItems.isEmpty() -> Operation.insert(newItems, 0)
            currentItems == newItems -> Operation.empty()
            newItems.isEmpty() -> Operation.clear()
            else -> Operation.replace(newItems, currentItems.first(), currentItems.size)
        }

        scope.append(operation)

        // Any rows give LIST, no rows with a non-blank query give EMPTY_SEARCH, otherwise EMPTY.
        when {
            newItems.isNotEmpty() -> _loadState.value = ListState.LIST
            newItems.isEmpty() && _query.value.isNotBlank() -> _loadState.value = ListState.EMPTY_SEARCH
            newItems.isEmpty() -> _loadState.value = ListState.EMPTY
        }
    }

    override fun loadPrevious() = loadOperation(createLockBackwardContext()) {
        // The fetch gets the rows shown; a failed result still renders and never sets ERROR.
        val result = fetchRemote(this.items)
        if (result is LoadResult.Success) {
            this@SimpleDataSource.items.addAll(result.payload)
        }

        render(this)

        // With threshold 10, growing from 30 to 38 rows gives 8, so the predicate is false.
        setPredicate { previous, current -> current.size - previous.size >= threshold }
    }


    override fun loadItems() = loadOperation(createLockBackwardContext()) {
        if (loadOnStart) {
            // A failing initial fetch falls back to an empty list
            val newItems = runCatching { fetchInitial() }.getOrDefault(emptyList())
            // An empty initial result leaves the records as they were and skips rendering.
            if (newItems.isNotEmpty()) {
                this@SimpleDataSource.items.clear()
                this@SimpleDataSource.items.addAll(newItems)
                render(this)
            }
        }

        // The remote fetch runs even after an initial fetch. Success replaces the records, and
        // failure sets ERROR but keeps the rows already rendered.
        val result = fetchRemote(emptyList())

        if (result is LoadResult.Success) {
            this@SimpleDataSource.items.clear()
            this@SimpleDataSource.items.addAll(result.payload)
            render(this)
        } else {
            _loadState.value = ListState.ERROR
        }

        setPredicate { _, current ->
            current.size >= threshold
        }
    }

    protected open fun onNotification(event: NotificationEvent) {
    }

    /**
     * The default false means notifications never cause a re-render.
     */
    protected open suspend fun shouldReload(event: NotificationEvent, items: List<T>): Boolean {
        return false
    }

    /**
     * Called with each notification and the rows shown, before [shouldReload]; a source may start
     * its own list work for it. True tells the event was this source's. The default does nothing.
     */
    protected open suspend fun processEvent(event: NotificationEvent, items: List<DecoratedItem<*>>): Boolean {
        return false
    }
}
