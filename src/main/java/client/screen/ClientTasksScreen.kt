/*
 * Shows one client's tasks in a swipe-to-refresh list, backed by a ClientTaskViewModel that Koin
 * builds with the client id. createBinder inflates the layout, hooks refresh and the adapter to
 * the view model's taskHandle, and collects that handle's load state to switch between the list,
 * the progress view and the empty view. The view model is created on first use and cancelled after
 * the screen is destroyed. A tapped task opens only when its permissions allow it and the client
 * is not archived.
 */
package client.screen

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.client.viewmodel.ClientTaskViewModel
import app.coroutines.collectTagged
import app.items3.DecoratedItem as DecorationHelper
import app.di6.EmptyStateIds
import app.di6.IconResourceHolder
import app.di6.LayoutIds
import app.di6.ViewIds
import app.feed.item.TaskItem
import app.navigation.NavScreen
import app.parcel.ListState
import app.parcel.TimestampHolder
import app.res.ColorIds as ColorRes
import app.ui.binding.bindRefreshing
import app.ui.binding.bindOnRefresh as onRefresh
import app.ui4.setEmptyState
import adapter.ItemAdapter
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import app.items3.DecoratedItem
import app.tasks.TasksPaging
import com.bluelinelabs.conductor.Controller

class ClientTasksScreen(
    private val clientId: Long,
) : NavScreen(Bundle().apply { putLong("CLIENT_ID", clientId) }) {

    // Rebuilds the screen from its saved arguments; if the key is absent the client id becomes -1.
    constructor(bundle: Bundle) : this(
        bundle.getLong("CLIENT_ID", -1)
    )

    // The view model is built once, on first access from the binder, and the listener is added at
    // that moment, so cancelAll runs only if the view model was ever created.
    private val viewModelLazy = lazy {
        getKoin().get<ClientTaskViewModel> { parametersOf(clientId) }.also { vm ->
            // Ties the view model's release to the screen's lifecycle
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    vm.cancelAll()
                }
            })
        }
    }
    private val viewModel: ClientTaskViewModel get() = viewModelLazy.value

    override fun createBinder(): ScreenBinder {
        return bindLayout(LayoutIds.CLIENT_TASKS) { rootView ->
            bind<SwipeRefreshLayout>(ViewIds.SWIPE) {
                // A pull on the swipe layout calls stop() on the handle, while the spinner is
                // driven separately by the handle's isRefreshing below.
                onRefresh {
                    viewModel.taskHandle.stop()
                }
                bindRefreshing(viewModel.taskHandle.isRefreshing)
            }
            bind<RecyclerView>(ViewIds.TASKS_LIST) {
                val handle = viewModel.taskHandle

                val vLayoutManager = LinearLayoutManager(view.context)

                view.itemAnimator = null
                view.layoutManager = vLayoutManager

                DecorationHelper.createItemDecoration().also {
                    view.addItemDecoration(it)
                    DecorationHelper.setDividerColor(ContextCompat.getColor(view.context, ColorRes.DIVIDER))
                }


                val ia = ItemAdapter<DecoratedItem<*>>().apply {
                    // The first callback toggles a task's done state by id; the second handles a
                    // tap on the task.
                    add(TaskItem.createBinding({ id, done -> viewModel.switchState(id, done) }, {
                        mainScope.launch {
                            // A null permissions object or one whose all is false ends the tap
                            // here.
                            if (it.permissions?.all != true) return@launch
                            // Navigation waits for the client; a null client also counts as not
                            // archived and navigates.
                            val client = viewModel.client.await()
                            if (client?.archivedAt == null) navigateTo(TimestampHolder(it.id), router)
                        }
                    }))
                }

                // Keeps the list at the top when a single item arrives at the start while it rests there
                ia.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                        // For example, one item inserted at 0 while idle with item 0 visible
                        // scrolls to 0 so it shows; two items, or a list scrolled down, keep their
                        // position.
                        if (positionStart == 0 && itemCount <= 1
                            && view.scrollState == RecyclerView.SCROLL_STATE_IDLE && (view.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() == 0
                        ) {
                            view.scrollToPosition(0)
                        }
                    }
                })


                view.adapter = ia
                handle.attach(view, ia)

                // The list is shown only in the LIST state, hidden while loading or empty.
                collectFlow(handle.state) { state ->
                    view.isVisible = state == ListState.LIST
                }
            }
            val progress = rootView.findViewById<View>(ViewIds.PROGRESS)
            val empty = rootView.findViewById<EmptyView>(ViewIds.EMPTY)
            // Both empty states show the empty view; EMPTY_SEARCH uses setEmptyState, while EMPTY
            // sets the tasks icon, title and message.
            viewModel.taskHandle.state.collectTagged("state", actionScope) { state ->
                empty.isVisible = state == ListState.EMPTY || state == ListState.EMPTY_SEARCH
                progress.isVisible = state == ListState.LOADING
                if (state == ListState.EMPTY_SEARCH) {
                    empty.setEmptyState()
                } else if (state == ListState.EMPTY) {
                    empty.withIcon(IconResourceHolder.EMPTY_TASKS)
                        .withTitle(EmptyStateIds.EMPTY_TASKS_TITLE)
                        .withMessage(EmptyStateIds.EMPTY_TASKS_MESSAGE)
                }
            }
        }
    }


    // The paging's and the empty view's members under the names this screen calls them.
    private val TasksPaging.state get() = getLoadState()
    private val TasksPaging.isRefreshing get() = getRefreshing()
    private fun EmptyView.withIcon(icon: Int) = setIconRes(icon)
    private fun EmptyView.withTitle(title: Int) = setTitleRes(title)
    private fun EmptyView.withMessage(message: Int) = setMessageRes(message)
}
