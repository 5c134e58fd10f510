/*
 * Shows a message-thread list whose rows, progress spinner and empty or error panel switch with
 * the data source's load state. The view model is created on first use and its work is cancelled
 * once the screen is destroyed. Scrolling reports every visible chat row to the view model as
 * opened. Tapping a chat row asks the view model to resolve the thread's target, then navigates
 * there on the root router.
 */
package app.threads

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.chat3.ChatRowItem
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import app.items3.ScrollPositionListener
import app.items3.attach
import app.navigation.NavScreen
import app.parcel.EntityLink
import app.parcel.ListState
import app.res.ColorIds
import com.bluelinelabs.conductor.Controller
import app.task.MessageTask
import app.ui.ContextUtils
import app.ui.binding.visibleIf
import app.ui4.setNavigationClickListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.launch
import co.quateto.gap.R

class ThreadsScreen : NavScreen() {

    /**
     * Lazy, so the view model and its destroy listener are only set up when binding first touches
     * it.
     */
    private val viewModel: ThreadsViewModel by lazy {
        val model = getKoin().get<ThreadsViewModel>()
        // Stops the model's work once the screen is closed.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun preDestroy(controller: Controller) {
                model.cancelAll()
            }
        })
        model
    }

    override fun createBinder(): ScreenBinder {
        return createLayoutBinder(R.layout.screen_threads) {
            bindView<MaterialToolbar>(R.id.toolbar) { setNavigationClickListener { router.popCurrentController() } }
            bindView<RecyclerView>(R.id.list) {
                val manager = LinearLayoutManager(view.context)
                val positionListener = ScrollPositionListener(view)
                view.itemAnimator = null
                view.layoutManager = manager
                view.addItemDecoration(ListItemDecoration(view.context, ContextUtils.getColor(ColorIds.DIVIDER, view.context)))
                val adapter = ItemAdapter<DecoratedItem<*>>()
                // Items come into the adapter from the data source, and the scroll listener is
                // handed over as well so both see the same positions.
                viewModel.dataSource.attach(view, adapter, scrollListener = positionListener)
                // Returns true for every tapped item, but only chat rows start navigation.
                adapter.onClickListener = { _, _, item, _ ->
                    if (item is ChatRowItem) openThread(item.task)
                    true
                }
                view.adapter = adapter
                // Every scroll callback reports all visible rows again, so the same message can be
                // opened many times. For example, first 3 and last 5 marks rows 3, 4 and 5. An
                // empty adapter or an inverted range is skipped.
                positionListener.addListener { _, firstVisibleIndex, lastVisibleIndex, _, _ ->
                    if (adapter.itemCount == 0 || firstVisibleIndex > lastVisibleIndex) return@addListener
                    for (i in firstVisibleIndex..lastVisibleIndex) {
                        val item = adapter.getItem(i)
                        if (item is ChatRowItem) viewModel.openMessage(item.task.message)
                    }
                }
                // The list is shown only in the LIST state, so it is hidden while loading, empty
                // or failed.
                visibleIf(viewModel.dataSource.loadState) { loadState ->
                    loadState == ListState.LIST
                }
            }
            bindView<CircularProgressIndicator>(R.id.progress) {
                visibleIf(viewModel.dataSource.loadState) { loadState ->
                    loadState == ListState.LOADING
                }
            }
            bindView<EmptyView>(R.id.empty_view) {
                // Uses a full collector rather than visibleIf because the icon and texts must also
                // change with the state.
                collectFlow(viewModel.dataSource.loadState) { loadState ->
                    view.isVisible = loadState == ListState.ERROR || loadState == ListState.EMPTY
                    // In other states the panel is hidden and keeps whatever content it last had.
                    when (loadState) {
                        ListState.EMPTY -> view.setIconRes(IconIds.EMPTY)
                            .setTitleRes(StringIds.EMPTY_TITLE)
                            .setMessageRes(StringIds.EMPTY_MESSAGE)
                        ListState.ERROR -> view.setIconRes(IconIds.ERROR)
                            .setTitleRes(StringIds.ERROR_TITLE)
                            .setMessageRes(StringIds.ERROR_MESSAGE)
                        else -> Unit
                    }
                }
            }
        }
    }


    private fun openThread(task: MessageTask) {
        // Launched on the main scope because resolving suspends. A null range means nothing
        // happens.
        mainScope.launch {
            val message = task.message
            val timeRange = viewModel.resolveThread(message)
            // The range's end goes in first and its start second. Navigation runs on the root
            // router rather than this screen's router.
            if (timeRange != null) navigateTo(EntityLink(timeRange.end, timeRange.start), rootRouter)
        }
    }

}
