/*
 * Hosts a calls list and an email inbox as pages of a ViewPager under one toolbar, with tabs shown
 * only when both pages are present. The two constructor flags are stored in the argument bundle,
 * so the screen can be rebuilt through the bundle constructor. Three view models are fetched
 * lazily from Koin scopes keyed by class name. Search text from the toolbar goes to two of them,
 * so both pages filter on the same query. Every emission of the host state rebuilds the pager
 * adapter, and onDestroyView saves the current page index so the toolbar binding can restore it
 * when the view is recreated.
 */
package leads

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import app.R
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.PageSelectedListener
import app.config.AppFeatures
import app.coroutines.collectIn
import app.email.EmailInboxScreen
import app.email.InboxViewModel
import app.navigation.NavScreen
import app.navigation.ScreenPagerAdapter
import app.ui3.ToolbarPageCallback
import app.ui3.bind
import app.ui4.addSearchMenuItem
import calls.filter.CallsScreen
import calls.filter.CallsViewModel
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named

class LeadsHostScreen(
    private val callsEnabled: Boolean,
    private val emailsEnabled: Boolean
) : NavScreen(
    bundleOf(
        ARG_CALLS to callsEnabled,
        ARG_EMAILS to emailsEnabled
    )
) {

    /**
     * Reads back the flags written by the primary constructor; a missing key reads as false, which
     * leaves that page out.
     */
    constructor(bundle: Bundle) : this(
        bundle.getBoolean(ARG_CALLS),
        bundle.getBoolean(ARG_EMAILS)
    )

    companion object {
        private const val ARG_CALLS = "ARG_CALLS"
        private const val ARG_EMAILS = "ARG_EMAILS"
    }

    // Each view model lives in its own scope, which is closed once this screen is destroyed.
    private val hostViewModel: LeadsViewModel by lazy {
        // The scope id is the class name, so every instance of this screen shares one scope while
        // it stays open.
        val scopeId = LeadsViewModel::class.java.name
        val qualifier = named(LeadsViewModel::class.java.name)
        // Only an instance that finds no existing scope registers the listener that closes it. A
        // second instance created while the scope exists reuses it and never closes it.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // getOrCreateScope returns the existing scope if there is one, so this yields the view
        // model already held there.
        getKoin().getOrCreateScope(scopeId, qualifier).get<LeadsViewModel>(LeadsViewModel::class, null, null)
    }

    /**
     * Same scope pattern as hostViewModel, keyed by CallsViewModel.
     */
    private val mailsViewModel: CallsViewModel by lazy {
        val scopeId = CallsViewModel::class.java.name
        val qualifier = named(CallsViewModel::class.java.name)
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, qualifier).get<CallsViewModel>(CallsViewModel::class, null, null)
    }

    /**
     * Same scope pattern as hostViewModel, keyed by InboxViewModel.
     */
    private val leadsViewModel: InboxViewModel by lazy {
        val scopeId = InboxViewModel::class.java.name
        val qualifier = named(InboxViewModel::class.java.name)
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, qualifier).get<InboxViewModel>(InboxViewModel::class, null, null)
    }

    /**
     * Each new query is pushed to both view models. Expanding or collapsing the search view
     * switches the toolbar mode.
     */
    private fun setupSearch(toolbar: MaterialToolbar) {
        toolbar.menu.addSearchMenuItem(
            context = toolbar.context,
            onNewQuery = { query ->
                mailsViewModel.dateRangeHolder.setQuery(query)
                leadsViewModel.filterState.setQuery(query)
            },
            onExpand = {
                applyToolbarMode(true)
            },
            onCollapse = {
                applyToolbarMode(false)
            }
        )
    }

    /**
     * While searching, every menu item except search is hidden. On leaving search, the current
     * page is asked through onSelected to set up the toolbar again. If the adapter is not a
     * ScreenPagerAdapter or the page does not implement ToolbarPageCallback, the toolbar is left
     * as it is.
     */
    private fun applyToolbarMode(isSearching: Boolean) {
        if (isSearching) {
            // rootView is asserted non-null, so this must only run while the view exists.
            val toolbar = rootView!!.findViewById<MaterialToolbar>(R.id.toolbar)
            val menuItems = toolbar.menu

            for (index in 0 until menuItems.size()) {
                val item = menuItems.getItem(index)
                if (item.itemId != R.id.menu_search) {
                    item.isVisible = false
                }
            }
        } else {
            val pager = rootView!!.findViewById<ViewPager>(R.id.pager)
            val adapter = pager.adapter as? ScreenPagerAdapter
            adapter ?: return

            val page = adapter.getPageController(pager.currentItem) as? ToolbarPageCallback
            page ?: return

            val toolbar = rootView!!.findViewById<MaterialToolbar>(R.id.toolbar)
            page.onSelected(toolbar)
        }
    }

    /**
     * A back press first collapses an expanded search and consumes the event; otherwise it returns
     * false and the router handles back as usual.
     */
    override fun handleBack(): Boolean {
        val toolbar = rootView?.findViewById<MaterialToolbar>(R.id.toolbar) ?: return false
        val searchItem = toolbar.menu?.findItem(R.id.menu_search) ?: return false

        if (searchItem.isActionViewExpanded) {
            searchItem.collapseActionView()
            return true
        }

        return false
    }

    override fun createBinder() = bindLayout(
        R.layout.leads_host
    ) { view ->
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { router.popCurrentController() }
        setupSearch(view.findViewById(R.id.toolbar))

        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        tabs.setupWithViewPager(view.findViewById(R.id.pager))

        val pager = view.findViewById<ViewPager>(R.id.pager)
        // Ties the toolbar to the pager through the page index kept in hostViewModel, which
        // survives view recreation.
        toolbar.bind(
            pager,
            hostViewModel.pageIndex
        )

        if (!AppFeatures.hasNavigationUp()) {
            toolbar.setNavigationIcon(null)
        }

        // Runs once, after the first layout, so that a query still held in the view model puts the
        // toolbar back into search mode.
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)
                // Only the query held by mailsViewModel decides the mode.
                val isSearching = !mailsViewModel.dateRangeHolder
                    .query.value.isBlank()
                applyToolbarMode(isSearching)
            }
        })

        // A page is added only when both its state flag and its constructor flag are true.
        hostViewModel.state.collectIn(actionScope) {
            val callsActive = it.isCallsActive
            val emailsActive = it.isEmailsActive

            val adapter = ScreenPagerAdapter(this@LeadsHostScreen, context) {
                if (callsActive && callsEnabled) {
                    addPage(R.string.calls_tab) { CallsScreen() }
                }

                if (emailsActive && emailsEnabled) {
                    addPage(R.string.emails_tab) { EmailInboxScreen() }
                }
            }

            val pager = view.findViewById<ViewPager>(R.id.pager)
            pager.adapter = adapter

            val tabs = view.findViewById<TabLayout>(R.id.tabs)

            // The tabs are shown only when both pages exist.
            tabs.visibility = if (callsActive && callsEnabled && emailsActive && emailsEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }

            val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)

            // With one page, for example emails only, the title is that page's tab title. With
            // zero or two pages, it is the generic leads title.
            val title = if (adapter.count == 1) {
                adapter.getPageTitle(0)
            } else {
                toolbar.context.getString(R.string.leads_title)
            }

            toolbar.title = title
        }

        // Page 0 is calls when the calls page exists and emails otherwise. Page 1 exists only when
        // both pages do, so it is always emails.
        pager.addOnPageChangeListener(
            PageSelectedListener(hostViewModel.pageIndex) { index ->
                actionScope.launch {
                    // Reads the state current at selection time to decide which page index 0
                    // refers to.
                    val isCallsActive = hostViewModel.state.first().isCallsActive && callsEnabled

                    when {
                        index == 0 && isCallsActive -> {
                            AnalyticsTracker.track(AnalyticsEvent.CALLS_OPENED)
                        }

                        index == 0 && !isCallsActive -> {
                            AnalyticsTracker.track(AnalyticsEvent.MAILS_OPENED)
                        }

                        index == 1 -> {
                            AnalyticsTracker.track(AnalyticsEvent.MAILS_OPENED)
                        }
                    }
                }
            }
        )

    }

    /**
     * Saves the selected page before the view goes, then detaches the adapter from the pager.
     */
    override fun onDestroyView(view: View) {
        val pager = view.findViewById<ViewPager>(R.id.pager)
        hostViewModel.pageIndex = pager.currentItem
        pager.adapter = null
        super.onDestroyView(view)
    }

}
