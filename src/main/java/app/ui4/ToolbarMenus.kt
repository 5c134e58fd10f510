package app.ui4

import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.ui.binding.ViewBinder
import app.ui.extensions.addItem as addMenuItem

/**
 * Adds item [id] titled with string [title] that runs [onClick] when tapped.
 */
fun Menu.addItem(
    id: Int,
    title: Int,
    icon: Drawable? = null,
    showAsAction: Int = MenuItem.SHOW_AS_ACTION_NEVER,
    checkable: Boolean = false,
    onClick: () -> Unit,
): MenuItem = addMenuItem(id, title, icon, showAsAction, checkable, onClick)

/**
 * Runs [block] when the toolbar's navigation icon is tapped.
 */
fun ViewBinder<out Toolbar>.onNavigationClick(block: () -> Unit) = view.setNavigationOnClickListener { block() }
