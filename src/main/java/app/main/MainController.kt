/*
 * Main screen with bottom navigation that builds five menu entries, opens a root screen for the
 * selected entry on a child router in mainContainer, and binds count badges from MainViewModel.
 * The view model comes from Koin on first use, and its work is cancelled once the controller is
 * destroyed. On the first bind after the view model is created, isStarted picks the initial tab
 * and is then cleared, so later rebinds keep the current selection.
 */
package app.main

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import app.deals.kanban2.DealsKanbanScreen
import app.discussions.DiscussionsScreen
import app.main2.BaseMainFragment
import app.main2.BaseMainFragment.ContactKind
import app.navigation.setRootScreen
import app.profile.screen.ProfileScreen
import app.tasks2.ChatTasksFragment
import app.ui4.bindBadge
import co.quateto.gap.R
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.google.android.material.bottomnavigation.BottomNavigationView
import leads.LeadsHostScreen

class MainController(
    contact: ContactKind? = null
) : BaseMainFragment(contact) {

    /**
     * A missing ARG_ROUTE gives a null contact, while a name with no matching ContactKind constant
     * makes valueOf throw IllegalArgumentException.
     */
    constructor(bundle: Bundle) : this(bundle.getString("ARG_ROUTE")?.let(ContactKind::valueOf))

    /**
     * The destroy listener is registered only when the lazy value is first created, so cancelAll
     * is hooked once per controller.
     */
    private val viewModel: MainViewModel by lazy {
        getKoin().get<MainViewModel>().also { viewModel ->
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    viewModel.cancelAll()
                }
            })
        }
    }

    override fun Menu.populateMenu() {
        addMenuItem(
            R.id.menu_main_item_deals,
            R.string.menu_main_deals,
            R.drawable.ic_case_gray_24dp
        )
        addMenuItem(
            R.id.menu_main_item_discussions,
            R.string.menu_main_discussions,
            R.drawable.ic_message_24dp
        )
        addMenuItem(
            R.id.menu_main_item_leads,
            R.string.menu_main_leads,
            R.drawable.ic_leads_gray_24dp
        )
        addMenuItem(
            R.id.menu_main_item_tasks,
            R.string.menu_main_tasks,
            R.drawable.ic_task_done_gray_24dp
        )
        addMenuItem(
            R.id.menu_main_item_profile,
            R.string.menu_main_profile,
            R.drawable.ic_menu_gray_24dp
        )
    }

    /**
     * Each id replaces the whole child back stack with its screen, and unknown ids are ignored.
     */
    override fun openMenuItem(router: Router, itemId: Int) {
        when (itemId) {
            R.id.menu_main_item_deals -> router.setRootScreen(DealsKanbanScreen())
            R.id.menu_main_item_discussions -> router.setRootScreen(DiscussionsScreen())
            R.id.menu_main_item_leads -> router.setRootScreen(LeadsHostScreen(true, true))
            R.id.menu_main_item_tasks -> {
                router.setRootScreen(ChatTasksFragment(-1L, hasPermissions = true))
            }

            R.id.menu_main_item_profile -> router.setRootScreen(ProfileScreen())
        }
    }

    override fun onBindResources(resources: BinderScope, v: View) {
        val mainContainer = v.findViewById<ViewGroup>(R.id.mainContainer)

        resources.bind<BottomNavigationView>(R.id.mainNavigationView) {
            // The listener is set before selectedItemId is assigned, so that assignment fires it
            // and opens the initial screen.
            view.setOnItemSelectedListener { item ->
                openMenuItem(getChildRouter(mainContainer), item.itemId)
                true
            }

            if (viewModel.isStarted) {
                // Uses tab's id if tab is non-null, otherwise the first menu item.
                view.selectedItemId =
                    tab?.id ?: view.menu.children.first().itemId
                viewModel.isStarted = false
            }
            // With a reselect listener present, tapping the current item calls only this empty
            // handler, so the screen is not reset.
            view.setOnItemReselectedListener { }

            // Each count drives the badge on the item id passed with it.
            bindBadge(
                viewModel.noticeCount,
                R.id.menu_main_item_deals
            )
            bindBadge(
                viewModel.chatCount,
                R.id.menu_main_item_discussions
            )

            bindBadge(
                viewModel.taskCount,
                R.id.menu_main_item_profile
            )
            bindBadge(
                viewModel.alertCount,
                R.id.menu_main_item_tasks
            )
        }
    }
}
