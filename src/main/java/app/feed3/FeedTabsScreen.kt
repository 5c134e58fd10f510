/*
 * Hosts one feed page per allowed filter in a ViewPager with tabs, plus a toolbar whose search box
 * writes into the FeedViewModel shared with those pages. CLIENTS and FUNNEL are dropped when the
 * CRM feature is off, and the tab strip is hidden when at most one page remains. Back first
 * collapses an expanded search view; while search is expanded, a parent BaseMainFragment hides its
 * navigation. A FEED_OPENED analytics event is tracked each time the layout is bound.
 */
package app.feed3

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.config.AppFeatures
import app.feed.R
import app.main2.BaseMainFragment
import app.navigation.NavScreen
import com.bluelinelabs.conductor.Controller
import app.ui4.addSearchMenuItem
import co.quateto.core.model.FeedKindFilter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import feed.filter.FeedFilterPagerAdapter
import org.koin.core.qualifier.named

class FeedTabsScreen : NavScreen() {

    // Shared with the feed pages: one scope per view model class, closed when this screen is destroyed
    private val viewModel: FeedViewModel by lazy {
        val scopeId = FeedViewModel::class.java.name
        val qualifier = named(FeedViewModel::class.java.name)
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, qualifier).get<FeedViewModel>()
    }

    private val filters: List<FeedKindFilter> by lazy {
        // Starts from every enum value in declaration order, so tab order follows FeedKindFilter.
        FeedKindFilter.values().toMutableList().apply {
            if (!AppFeatures.hasCrm()) {
                remove(FeedKindFilter.CLIENTS)
                remove(FeedKindFilter.FUNNEL)
            }
        }
    }

    override fun createBinder() = bindLayout(R.layout.feed_tabs) { view ->
        val pager = view.findViewById<ViewPager>(R.id.pager)

        val adapter = FeedFilterPagerAdapter(filters, context, this@FeedTabsScreen)

        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        // With zero or one page the tabs are hidden instead of linked to the pager.
        if (adapter.count <= 1) {
            tabs.visibility = View.GONE
        } else {
            tabs.setupWithViewPager(pager)
        }

        pager.adapter = adapter

        view.findViewById<MaterialToolbar>(R.id.toolbar).configureToolbar()

        AnalyticsTracker.track(AnalyticsEvent.FEED_OPENED)
    }

    override fun handleBack(): Boolean {
        // Without a view, toolbar menu or search item, back is not consumed here.
        val searchItem = view?.findViewById<MaterialToolbar>(R.id.toolbar)?.menu?.findItem(R.id.menu_search) ?: return false
        if (searchItem.isActionViewExpanded) {
            searchItem.collapseActionView()
            return true
        }
        return false
    }

    private fun Toolbar.configureToolbar() {
        // As the only controller in the router the toolbar gets no up icon; otherwise the icon
        // pops this screen.
        if (router.backstackSize == 1) {
            navigationIcon = null
        } else {
            setNavigationOnClickListener(::onNavigationClick)
        }

        // The field starts with the current shared query, and every change is written to
        // searchQuery, which feed pages observe.
        menu.addSearchMenuItem(
            context, { viewModel.searchQuery.value = it },
            text = viewModel.searchQuery.value,
            onExpand = { (parentController as? BaseMainFragment)?.setNavigationVisible(false) },
            onCollapse = { (parentController as? BaseMainFragment)?.setNavigationVisible(true) }
        )
    }

    private fun onNavigationClick(view: View) {
        router.popCurrentController()
    }
}
