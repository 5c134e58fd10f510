package app.ui.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.ui.binding.ViewBinder
import co.quateto.gap.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import com.belbero.networking.LoadResult

/** Adds a menu item that runs [onClick] when tapped. */
fun Menu.addItem(
    id: Int,
    titleRes: Int,
    icon: Drawable? = null,
    showAsAction: Int = MenuItem.SHOW_AS_ACTION_NEVER,
    checkable: Boolean = false,
    onClick: () -> Unit,
): MenuItem = add(Menu.NONE, id, Menu.NONE, titleRes).apply {
    setIcon(icon)
    setShowAsAction(showAsAction)
    isCheckable = checkable
    setOnMenuItemClickListener { onClick(); true }
}

/** Shows each title the flow emits in the toolbar. */
fun ViewBinder<out Toolbar>.bindTitle(title: Flow<CharSequence>) = collectFlow(title) { view.title = it }

fun ViewBinder<out Toolbar>.onNavigationClick(block: () -> Unit) = view.setNavigationOnClickListener { block() }

/** The common "something went wrong" toast. */
fun Context.showErrorToast() = Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()

/** Suspends until a result carries data and gives that data. */
suspend fun <T> Flow<LoadResult<T>>.awaitData(): T = mapNotNull { it.data }.first()
