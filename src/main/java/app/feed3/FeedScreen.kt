/*
 * Shows one filtered feed as a list, connecting a per-filter FeedListViewModel to a RecyclerView
 * and reacting to paging states, search text, pull-to-refresh and the floating button. The filter
 * is stored in the arguments bundle as its enum name, so the screen can be rebuilt through the
 * Bundle constructor. Paging of contactItem runs only between onAttach and onDetach. Search text
 * comes from a FeedViewModel in a Koin scope shared with the tabs screen. Item clicks become chat,
 * phone or task events handled through the root router.
 */
package app.feed3

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.feed.R
import app.feed.item.FeedItem
import app.feed.item.FeedKey
import app.feed.paging.FeedPagingController.FeedState
import app.navigation.NavScreen
import com.bluelinelabs.conductor.Controller
import co.quateto.core.model.FeedKindFilter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.launch
import livedata.debounce
import adapter.ItemAdapter
import app.items3.DecoratedItem
import scroll.hint.StickyHintListener
import app.callrecord.PhoneClick
import app.contact.MessageClick
import app.contact.TaskClick
import app.ui4.setEmptyState
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * The lazy feedRoot lambda captures the constructor's filter value directly, while the bundle
 * keeps only its name.
 */
class FeedScreen(filter: FeedKindFilter) : NavScreen(bundleOf(ARG_FILTER to filter.name)) {

    /**
     * Resolved on first use with the filter as a Koin parameter; cancelAll is registered for
     * postDestroy only if the view model was ever created.
     */
    private val feedRoot: FeedListViewModel by lazy {
        getKoin().get<FeedListViewModel> { parametersOf(filter) }
            .also {
                addLifecycleListener(object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        it.cancelAll()
                    }
                })
            }
    }

    // Shared with the tabs screen: one scope per view model class, closed when this screen is destroyed
    private val viewModel: FeedViewModel by lazy {
        val scopeId = FeedViewModel::class.java.name
        val qualifier = named(FeedViewModel::class.java.name)
        // Only the screen that finds no scope yet registers the close listener, so the scope's
        // lifetime follows that first screen.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // Looks up FeedViewModel in the scope named after its class, creating the scope with that
        // same name as qualifier when absent.
        getKoin().getOrCreateScope(scopeId, qualifier).get<FeedViewModel>()
    }

    /**
     * A missing argument becomes an empty name, which valueOf cannot match and rejects with
     * IllegalArgumentException.
     */
    constructor(bundle: Bundle) : this(FeedKindFilter.valueOf(bundle.getString(ARG_FILTER).orEmpty()))

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Paging runs only while the view is attached; onDetach stops it again.
        feedRoot.contactItem.startPooling()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        feedRoot.contactItem.stopPooling()
    }

    override fun createBinder() = bindLayout(R.layout.feed_screen) { view ->
        val feedRecycler = view.findViewById<RecyclerView>(R.id.feedRecycler)

        val layoutManager = LinearLayoutManager(feedRecycler.context)
        // With no item animator, list updates are drawn without change animations.
        feedRecycler.itemAnimator = null
        feedRecycler.layoutManager = layoutManager
        feedRecycler.addItemDecoration(DecoratedItem.createItemDecoration())
        DecoratedItem.setDividerColor(ContextCompat.getColor(feedRecycler.context, R.color.divider))

        val adapter = ItemAdapter<DecoratedItem<*>>()
        // Only FeedItem rows with a subject key produce an event; other rows and null keys do
        // nothing, and the listener returns true in every case.
        adapter.onClickListener = { _, _, item, _ ->
            when (val subjectKey = (item as? FeedItem)?.subjectKey) {
                is FeedKey.ChatKey -> handleItemEvent(MessageClick(subjectKey.id), rootRouter)
                is FeedKey.PhoneKey -> handleItemEvent(PhoneClick(subjectKey.id), rootRouter)
                is FeedKey.TaskKey -> handleItemEvent(TaskClick(subjectKey.id), rootRouter)
                null -> Unit
            }

            true
        }

        feedRecycler.adapter = adapter

        val floatingDate = view.findViewById<TextView>(R.id.feedFloatingDate)
        feedRecycler.addOnScrollListener(
            StickyHintListener(
                floatingDate,
                floatingDate,
                layoutManager,
                adapter
            )
        )

        // Each paging state is drawn into this view by renderState, observed with the screen as
        // lifecycle owner; attach then gives the adapter to contactItem.
        feedRoot.contactItem.pagingEvents.observe(this@FeedScreen) { renderState(view, it) }
        feedRoot.contactItem.attach(adapter)

        // The query shared with the tabs screen passes through debounce(800) before reaching
        // setSearchText.
        viewModel.searchQuery
            .debounce(800)
            .observe(this@FeedScreen, ::onSearchChanged)

        view.findViewById<SwipeRefreshLayout>(R.id.feedRefresh)
            .setOnRefreshListener {
                onRefresh(view)
            }

        view.findViewById<FloatingActionButton>(R.id.fab)
            .setOnClickListener {
                onFabClick(view)
            }
    }

    private fun renderState(view: View, state: FeedState) {
        // EmptyState only brings the FAB back and leaves progress, empty view and list untouched;
        // every other state sets all three.
        if (state is FeedState.EmptyState) {
            view.findViewById<FloatingActionButton>(R.id.fab).show()
        } else {
            // Loading shows progress, error and idle show the empty view, content shows the list;
            // any other state hides all three.
            view.findViewById<ProgressBar>(R.id.feedProgress).isVisible = state is FeedState.LoadingState

            view.findViewById<EmptyView>(R.id.feedEmptyView).apply {
                isVisible = state is FeedState.ErrorState || state is FeedState.IdleState

                if (state is FeedState.ErrorState) {
                    // Error texts and icon come from fixed resources on ErrorState, not from the
                    // state instance.
                    setIconRes(FeedState.ErrorState.icon)
                        .setTitleRes(FeedState.ErrorState.title)
                        .setMessageRes(FeedState.ErrorState.message)
                } else if (state is FeedState.IdleState) {
                    setEmptyState()
                }
            }

            view.findViewById<RecyclerView>(R.id.feedRecycler).isVisible = state is FeedState.ContentState
        }
    }

    private fun onSearchChanged(text: String) {
        feedRoot.contactItem.setSearchText(text)
    }

    private fun onRefresh(view: View) {
        feedRoot.contactItem.start()

        // The swipe indicator is hidden right after start is called, without waiting for results.
        view.findViewById<SwipeRefreshLayout>(R.id.feedRefresh).isRefreshing = false
    }

    private fun onFabClick(view: View) {
        // The FAB stays hidden until renderState receives an EmptyState.
        view.findViewById<FloatingActionButton>(R.id.fab).hide()
        val recycler = view.findViewById<RecyclerView>(R.id.feedRecycler)
        lifecycleScope.launch {
            // Waits for the deferred result of applyDelayedPooling before scrolling.
            feedRoot.contactItem.applyDelayedPooling().await()

            // Posting queues the scroll behind work already pending on the recycler, so it runs
            // after the new items are handed over.
            recycler.post {
                recycler.scrollToPosition(0)
            }
        }
    }

    companion object {
        /**
         * Bundle key holding the filter's enum name.
         */
        const val ARG_FILTER = "ARG_FILTER"
    }
}
