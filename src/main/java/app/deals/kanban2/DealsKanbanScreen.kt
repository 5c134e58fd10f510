/*
 * Builds the deals Kanban screen: a toolbar with search and filter actions, a clickable title bar
 * for the current funnel, a tab strip over a pager of stages, and an add button. A lazily created
 * view model supplies flows for the funnel, its stages, the load state and the search filter. The
 * binder subscribes to those flows in the screen's scopes. A local flag, true while search is
 * expanded, hides the filter action and the bottom navigation and disables the add button. The
 * root router opens the filter, funnel list and other screens.
 */
package app.deals.kanban2

import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.coroutines.collectIn
import app.deals.R
import app.filter.StageRouterAdapter
import app.ui.awaitFirst
import app.main2.BaseMainFragment
import app.navigation.NavScreen
import app.navigation.navigate
import app.parcel.RectBounds
import app.parcel.LongHandleParcel
import app.ui.binding.enabled
import app.ui.binding.onClick
import app.ui.binding.visibility
import app.ui4.addMenuItem
import app.ui4.addSearchMenuItem
import co.quateto.core.ui.view.ClickableToolbarView
import co.quateto.core.ui.view.badge
import co.quateto.core.ui.view.onActionClick
import co.quateto.core.ui.view.onContentClick
import co.quateto.core.ui.view.subtitle
import co.quateto.core.ui.view.title
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import deals.funnels.DealsFunnelsScreen
import deals.kanban.filter.FilterScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import com.bluelinelabs.conductor.Controller

class DealsKanbanScreen : NavScreen() {

    /**
     * The scope id and its qualifier both use the view model class name, so every instance of this
     * screen shares one Koin scope. Only the screen that finds no open scope adds the listener,
     * and that listener closes the scope after the screen is destroyed.
     */
    private val viewModel: DealsKanbanViewModel by lazy {
        val scopeId = DealsKanbanViewModel::class.java.name
        val scopeName = named(DealsKanbanViewModel::class.java.name)
        if (getKoin().getScopeOrNull(scopeId) == null) {
            // The view model scope is closed together with this screen
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, scopeName).get(DealsKanbanViewModel::class, null, null)
    }
    private val stageAdapter = StageRouterAdapter(this)
    /**
     * Set to true by the search item's expand callback and false by its collapse callback.
     */
    private val selectionFlow = MutableStateFlow(false)

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(R.layout.screen_deals_kanban) {
        val tabs = it.findViewById<TabLayout>(R.id.tabs)
        val pager = it.findViewById<ViewPager>(R.id.pager)

        bind<MaterialToolbar>(R.id.toolbar) {
            val menu = view.menu
            // Typed text goes to the view model. The field starts with the current query so that a
            // rebuilt view shows the same search.
            menu.addSearchMenuItem(
                context,
                { viewModel.setSearchText(it) },
                text = viewModel.searchFilter.searchQuery.value,
                onExpand = { selectionFlow.value = true },
                onCollapse = { selectionFlow.value = false },
            )
            view.menu.addMenuItem(
                itemId = R.id.filter,
                title = R.string.filter,
                icon = R.drawable.filter_inactive_24,
                showAs = MenuItem.SHOW_AS_ACTION_ALWAYS,
            ) {
                rootRouter.navigate(FilterScreen(viewModel.selectedFunnelId.value))
            }
            // Switches the filter icon between its active and inactive drawables whenever
            // filterActive emits.
            collectFlow(viewModel.searchFilter.filterActive) {
                view.menu.findItem(R.id.filter)?.setIcon(if (it) R.drawable.filter_active_24 else R.drawable.filter_inactive_24)
            }
            collectFlow(selectionFlow) { view.menu.findItem(R.id.filter)?.isVisible = !it }
            visibility(viewModel.isLoaded)
        }

        bind<ClickableToolbarView>(R.id.clickableToolbar) {
            title(viewModel.funnel.map { it.name })
            subtitle(viewModel.funnel.map { funnel ->
                val amount = funnel.stages.size
                context.resources.getQuantityString(R.plurals.stages, amount, amount)
            })
            badge(viewModel.funnelUnread.map { it?.toString() })
            view.setViewClickable(true)
            // Runs viewModel.awaitSelectFunnel and only then opens the funnel list.
            onContentClick(lifecycleScope.coroutineContext) {
                viewModel.awaitSelectFunnel()
                rootRouter.navigate(DealsFunnelsScreen())
            }
            onActionClick {
                lifecycleScope.launch {
                    val selectedFunnelId = viewModel.selectedFunnelId.value
                    // Navigation happens only for a positive funnel id and when isAdmin returns
                    // true; zero or negative ids do nothing.
                    if (selectedFunnelId != -1L && selectedFunnelId > 0L && viewModel.isAdmin()) {
                        navigateTo(LongHandleParcel(selectedFunnelId), rootRouter)
                    }
                }
            }
        }
        bind<FloatingActionButton>(R.id.fab) {
            // The button is enabled only when the funnel is not limitedByPlan and search is
            // collapsed. For example, limitedByPlan false with search expanded gives disabled.
            // mapNotNull drops null limitedByPlan values, so nothing is emitted for them.
            val addEnabled = combine(viewModel.funnel.mapNotNull { it.limitedByPlan }, selectionFlow) { limitedByMonth, select ->
                !limitedByMonth && !select
            }
            enabled(addEnabled)
            visibility(viewModel.funnel.mapNotNull { !it.limitedByPlan })
            onClick(Dispatchers.Main) {
                val funnel = viewModel.funnel.awaitFirst()
                // The current pager page picks the stage, falling back to page 0 when there is no
                // pager. For example, page 2 with only two stages gives getOrNull null, and the
                // click does nothing.
                val stageId = funnel.stages.getOrNull(pager?.currentItem ?: 0)?.id ?: return@onClick
                navigateTo(RectBounds(bottom = stageId), rootRouter)
            }
        }

        tabs?.setupWithViewPager(pager)
        pager?.adapter = stageAdapter
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                mainScope.launch {
                    // An empty stage list returns early before any indexing. A position past the
                    // list's end would still throw.
                    val stages = viewModel.funnel.awaitFirst().stages.takeIf { it.isNotEmpty() } ?: return@launch
                    val color = stages[position].color(context)
                    tabs?.setSelectedTabIndicatorColor(color)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        viewModel.isLoaded.collectIn(mainScope) {
            tabs?.visibility = if (it) {
                View.VISIBLE
            } else {
                View.GONE
            }
            pager?.visibility = if (it) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        // Runs only when the funnel id changes, so later emissions for the same funnel keep the
        // current page. A new funnel resets to the first page and takes its indicator colour from
        // the first stage.
        viewModel.funnel.distinctUntilChanged { old, new -> old.id == new.id }.collectIn(mainScope) {
            pager?.setCurrentItem(0, true)
            pager?.scrollTo(0, 0)
            it.stages.firstOrNull()?.let { stage -> tabs?.setSelectedTabIndicatorColor(stage.color(context)) }
        }
        viewModel.stages.collectIn(mainScope) {
            // Passes the current page along with the new stages.
            stageAdapter.updateStages(it, pager?.currentItem ?: 0)
        }
        // Hides the main navigation while search is expanded. This applies only when the parent is
        // a BaseMainFragment.
        selectionFlow.collectIn(mainScope) {
            (parentController as? BaseMainFragment)?.setNavigationVisible(!it)
        }

        // Recorded each time the layout is bound.
        AnalyticsTracker.track(AnalyticsEvent.DEALS_OPENED)
    }

}
