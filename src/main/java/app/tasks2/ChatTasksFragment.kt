/*
 * Shows a chat's tasks as filter tabs in a ViewPager, where each page hosts its own router rooted
 * at a TaskFilterFragment. The TasksViewModel comes from a Koin scope keyed by the chat, and the
 * screen closes that scope on destroy only when it created it. The tab list, the saved tab
 * position and the search query live in the view model, so they survive the view being rebuilt.
 * The search action view and the page changes decide when the navigation bar and the create button
 * show.
 */
package app.tasks2

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.LiveData
import app.R
import app.chatKeyChat
import co.quateto.core.ui.view.FabPageChangeListener
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.viewpager.RouterPagerAdapter
import com.google.android.material.appbar.MaterialToolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.bluelinelabs.conductor.RouterTransaction
import app.main2.BaseMainFragment
import app.navigation.NavScreen
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import app.parcel.TaskDraft
import app.tasks.TaskFilter
import app.ui4.addSearchMenuItem

/**
 * Both arguments are also written into the bundle, so the bundle constructor below can rebuild the
 * screen with the same values.
 */
class ChatTasksFragment(private val chatId: Long, private val hasPermissions: Boolean) : NavScreen(
    bundleOf("ARG_CHAT_ID" to chatId, "ARG_HAS_PERMISSIONS" to hasPermissions)
) {
    private val scopeId = chatKeyChat(chatId)
    private val viewModelKey = named(TasksViewModel::class.java.name)
    private val viewModel: TasksViewModel by lazy {
        // Close the scope together with this screen when the screen is the one creating it
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, viewModelKey).get<TasksViewModel>(TasksViewModel::class, null) { parametersOf(chatId) }
    }

    /**
     * A missing chat id becomes -1, which hasChatId and setupToolbar treat as no chat. A missing
     * permission flag defaults to true.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLong("ARG_CHAT_ID", -1L),
        bundle.getBoolean("ARG_HAS_PERMISSIONS", true)
    )

    val hasChatId: Boolean get() = chatId != -1L

    // The layout's views, looked up in the current view.
    private val pager: ViewPager get() = view!!.findViewById(R.id.pager)
    /**
     * These getters use view!!, so they throw when no view is attached. Call them only between
     * binding and onDestroyView.
     */
    private val tabs: TabLayout get() = view!!.findViewById(R.id.tabs)
    private val toolbar: MaterialToolbar get() = view!!.findViewById(R.id.toolbar)
    private val createTask: FloatingActionButton get() = view!!.findViewById(R.id.createTask)

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(R.layout.screen_chat_tasks) { layoutView ->
        val context = layoutView.context
        pager.adapter = object : RouterPagerAdapter(this@ChatTasksFragment) {
            override fun getCount() = viewModel.tabs.size
            override fun configureRouter(router: Router, position: Int) {
                // A page's router keeps its root once it is set, so a later configure call for
                // that position leaves the existing page alone.
                if (!router.hasRootController()) router.setRoot(RouterTransaction.with(TaskFilterFragment(viewModel.tabs[position].first, chatId)))
            }
            override fun getPageTitle(position: Int): String? = viewModel.tabs[position].first.name(context)
        }

        pager.addOnPageChangeListener(
            FabPageChangeListener(
                pager, createTask
            ) {
                // On a page change the button comes back only for users with permissions and while
                // search is collapsed.
                hasPermissions && !toolbar.hasExpandedActionView()
            })

        tabs.setupWithViewPager(pager)
        tabs.isVisible = viewModel.tabs.size > 1
        pager.currentItem = viewModel.tabPosition

        if (viewModel.tabs.size > 1)
            // A badge is observed per tab only when the strip is visible. Each tab's count is
            // LiveData and feeds observeTabBadge by index.
            viewModel.tabs.forEachIndexed { tabIndex, (tab, urgentCount) -> observeTabBadge(context, urgentCount.count, tab, tabIndex) }

        if (hasPermissions) createTask.setOnClickListener {
            navigateTo(TaskDraft(chatId), router)
        } else {
            createTask.isVisible = false
        }

        setupToolbar(toolbar)

        layoutView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The listener removes itself, so it runs once, after the first layout. A saved
                // non-blank query then hides the navigation and the create button, as an expanded
                // search does.
                v.removeOnLayoutChangeListener(this)

                toolbar(!viewModel.searchQuery.isNullOrBlank())
            }
        })

        // The opened event is tracked only for the task list that has no chat.
        if (!hasChatId) {
            AnalyticsTracker.track(AnalyticsEvent.TASKS_OPENED)
        }
    }

    override fun onDetach(view: View) {
        viewModel.refreshAll()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // The position is saved before the adapter is cleared, and the bind above restores it
        // through currentItem.
        viewModel.tabPosition = pager.currentItem
        pager.adapter = null
        super.onDestroyView(view)
    }

    private fun setupToolbar(toolbar: MaterialToolbar) {
        if (chatId == -1L) {
            toolbar.navigationIcon = null
        } else {
            toolbar.setNavigationOnClickListener { router.popCurrentController() }
        }

        val menu = toolbar.menu
        val context = toolbar.context
        val searchQuery = viewModel.searchQuery
        menu.addSearchMenuItem(
            context,
            { viewModel.searchQuery = it },
            text = searchQuery,
            onExpand = { toolbar(true) },
            onCollapse = { toolbar(false) })
    }

    /**
     * The visible argument means the search is expanded. For example, toolbar(true) hides the
     * button and the navigation, while toolbar(false) shows the navigation and shows the button
     * only with permissions.
     */
    private fun toolbar(visible: Boolean) {
        (parentController as? BaseMainFragment)?.setNavigationVisible(!visible)
        if (!visible && hasPermissions) createTask.show() else createTask.hide()
    }

    /**
     * Back collapses an expanded search and returns true to consume the press. Otherwise it
     * returns false and the router handles it.
     */
    override fun handleBack(): Boolean = toolbar.menu?.findItem(R.id.menu_search)?.let { if (it.isActionViewExpanded) it.collapseActionView().let { true } else false } ?: false

    private fun observeTabBadge(context: Context, data: LiveData<Int>, kind: TaskFilter, index: Int) =
        data.observe(this@ChatTasksFragment) { value ->
            tabs.getTabAt(index)?.apply {
                val filterTitle = context.getString(kind.nameRes)
                // A value of 3 shows "Title (3)", and zero or a negative count shows the plain
                // title.
                text = if (value <= 0) filterTitle else "$filterTitle ($value)"
            }
        }

    companion object
}
