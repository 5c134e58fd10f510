package app.feed.paging

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.feed.item.FeedItem
import app.items3.DecoratedItem
import co.quateto.core.api.ApiV3Service
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.FeedKindFilter
import com.belbero.model.Direction
import co.quateto.gap.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The feed of one kind, page by page from the server (newest first), filtered by the search text.
 * While pooling runs, the server is asked every [POOL_DELAY] ms for newer events; they are held
 * back (the screen shows its "jump to new" button on [FeedState.EmptyState]) until
 * [applyDelayedPooling] puts them on top.
 */
class FeedPagingController(private val filter: FeedKindFilter) : KoinComponent {

    /**
     * What the feed page shows: loading, the list, nothing found, an error; EmptyState tells that
     * newer events wait to be shown.
     */
    sealed class FeedState {
        object LoadingState : FeedState()
        object ContentState : FeedState()
        object IdleState : FeedState()
        object EmptyState : FeedState()
        object ErrorState : FeedState() {
            val icon = R.drawable.ic_empty
            val title = R.string.feed_error_title
            val message = R.string.feed_error_message
        }
    }

    private val api: ApiV3Service by inject()
    private val context: Context by inject()
    private val onlineProvider: OnlineProvider by inject()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loadJob: Job? = null
    private var poolJob: Job? = null

    private val states = MutableLiveData<FeedState>()
    val pagingEvents: LiveData<FeedState> = states

    private var query: String? = null
    private var endReached = false
    private val delayed = mutableListOf<FeedItem>()

    /** The loaded rows; asking for one of the last rows loads the next page. */
    private val items = object : ItemAdapter<DecoratedItem<*>>() {
        override fun getAdapterItem(position: Int): DecoratedItem<*> {
            if (position >= adapterItemCount - PREFETCH) loadNext()
            return super.getAdapterItem(position)
        }
    }

    private val feedItems get() = items.adapterItems.filterIsInstance<FeedItem>()

    /** Shows the rows in [adapter]; the first attach loads the first page. */
    fun attach(adapter: FastAdapter<DecoratedItem<*>>) {
        adapter.addAdapter(0, items)
        if (states.value == null) start()
    }

    /** Loads the first page again (after a search or a pull to refresh). */
    fun start() {
        scope.coroutineContext.cancelChildren()
        delayed.clear()
        endReached = false
        states.value = FeedState.LoadingState
        loadJob = scope.launch {
            val page = load(null, null) ?: return@launch
            items.setNewList(page)
            endReached = page.size < PAGE
            states.value = if (page.isEmpty()) FeedState.IdleState else FeedState.ContentState
            if (poolJob != null) poolJob = pool()
        }
    }

    fun setSearchText(text: String?) {
        if (text.orEmpty() == query.orEmpty()) return
        query = text?.takeIf { it.isNotEmpty() }
        start()
    }

    private fun loadNext() {
        if (endReached || loadJob?.isActive == true || items.adapterItemCount == 0) return
        val oldest = feedItems.lastOrNull()?.feed?.id ?: return
        loadJob = scope.launch {
            val page = load(oldest, Direction.EARLY) ?: return@launch
            endReached = page.size < PAGE
            items.add(page)
        }
    }

    private suspend fun load(eventId: Long?, direction: Direction?): List<FeedItem>? = runCatching {
        api.feed(eventId, direction, query, PAGE, filter.name.lowercase()).data
            .map { FeedItem.create(context, it, query, onlineProvider) }
    }.onFailure {
        if (it !is CancellationException && items.adapterItemCount == 0) states.value = FeedState.ErrorState
    }.getOrNull()

    /** Starts asking the server for newer events. */
    fun startPooling() {
        poolJob?.cancel()
        poolJob = pool()
    }

    fun stopPooling() {
        poolJob?.cancel()
        poolJob = null
    }

    private fun pool() = scope.launch {
        while (isActive) {
            delay(POOL_DELAY)
            val newest = (delayed.firstOrNull() ?: feedItems.firstOrNull())?.feed?.id ?: continue
            val newer = load(newest, Direction.LATER).orEmpty()
            if (newer.isNotEmpty()) {
                delayed.addAll(0, newer)
                states.value = FeedState.EmptyState
            }
        }
    }

    /** Puts the newer events held back on top of the list; completes when they are in. */
    fun applyDelayedPooling(): Deferred<Unit> = scope.async {
        items.add(0, delayed.toList())
        delayed.clear()
        states.value = FeedState.ContentState
    }

    /** Stops all work and forgets the rows. */
    fun reset() {
        scope.coroutineContext.cancelChildren()
        poolJob = null
        delayed.clear()
        items.clear()
        states.value = null
    }

    private companion object {
        const val PAGE = 30
        const val PREFETCH = 5
        const val POOL_DELAY = 15_000L
    }
}
