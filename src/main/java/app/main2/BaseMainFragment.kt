/*
 * Hosts the main2 bottom-tab screens. The bound layout holds a bottom navigation view, whose menu
 * each subclass fills through populateMenu, and a container whose child router shows the chosen
 * tab. openMenuItem is the subclass hook that puts a tab's screen into that router. The selected
 * menu item id is saved with the view state and reopened in the child router on restore.
 */
package app.main2

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import app.navigation.NavScreen
import app.res.Id
import app.res.Layout
import com.bluelinelabs.conductor.Router
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Common base for main2 tab fragments.
 * Subclass per tab to customize the menu.
 */
abstract class BaseMainFragment(protected val tab: ContactKind?) : NavScreen() {

    companion object {}

    enum class ContactKind(val id: Int) {
        DEALS(Id.CONTENT_BOTTOM_TAB_DEALS),
        DISCUSSIONS(Id.CONTENT_BOTTOM_TAB_DISCUSSIONS),
        LEADS(Id.CONTENT_BOTTOM_TAB_LEADS),
        CONTACTS(Id.CONTENT_BOTTOM_TAB_CONTACTS),
        TASKS(Id.CONTENT_BOTTOM_TAB_TASKS),
        PROFILE(Id.CONTENT_BOTTOM_TAB_PROFILE),
        SCHOOL(Id.CONTENT_BOTTOM_TAB_SCHOOL);
    }

    override fun createBinder(): ScreenBinder {
        // Fills the bottom navigation menu first, then passes the binder scope and root view to
        // onBindResources so subclasses can bind their own views.
        return bindLayout(Layout.MAIN_FRAGMENT) { view ->
            bind<BottomNavigationView>(Id.CONTENT_BOTTOM_NAVIGATION) {
                this.view.menu.populateMenu()
            }
            onBindResources(this, view)
        }
    }

    /** Add menu items, specific to the subclass. */
    protected abstract fun Menu.populateMenu()

    protected abstract fun openMenuItem(router: Router, menuItemId: Int)

    protected open fun onBindResources(resources: BinderScope, v: View) {}

    /**
     * The item has no group and uses the default order, so items appear in the order populateMenu
     * adds them; title and icon are resource ids.
     */
    protected fun Menu.addMenuItem(id: Int, title: Int, icon: Int) {
        add(Menu.NONE, id, Menu.NONE, title)
            .setIcon(icon)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        val tabRouter = getChildRouter(
            view.findViewById<ViewGroup>(Id.MAIN_CONTAINER)
        )
        val bottomNavigationView = view.findViewById<BottomNavigationView>(
            Id.CONTENT_BOTTOM_NAVIGATION
        )
        // Falls back to the first menu item when no id was saved, so populateMenu must have added
        // at least one item, because first() throws on an empty menu.
        val menuItemId = savedViewState.getInt(
            "KEY_MENU_ITEM_ID",
            bottomNavigationView.menu.children.first().itemId
        )
        openMenuItem(tabRouter, menuItemId)
    }

    fun setNavigationVisible(visible: Boolean) {
        // If view is null or the view has no bottom navigation, nothing changes.
        view?.findViewById<View>(
            Id.CONTENT_BOTTOM_NAVIGATION
        )?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        val bottomNavigationView = view.findViewById<BottomNavigationView>(
            Id.CONTENT_BOTTOM_NAVIGATION
        )
        // The key must match the one read in onRestoreViewState, or the restored tab falls back to the first item.
        outState.putInt("KEY_MENU_ITEM_ID", bottomNavigationView.selectedItemId)
    }
}
