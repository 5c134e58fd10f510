package extensions

import android.view.View
import androidx.appcompat.widget.Toolbar
import app.ui.binding.ViewBinder
import co.quateto.core.model.SelectableUser
import com.belbero.ui.views.EmptyView
import com.google.android.material.chip.Chip
import app.ui4.bindUserChip as bindChipOf
import app.ui4.setEmptyState as emptyState
import app.ui4.setNavigationClickListener as navigationClick

/** [app.ui4.setNavigationClickListener], under the package the assigned picker imports it from. */
fun ViewBinder<out Toolbar>.setNavigationClickListener(listener: View.OnClickListener) = navigationClick(listener)

/** [app.ui4.bindUserChip], under the package the assigned picker imports it from. */
fun Chip.bindUserChip(user: SelectableUser, closeListener: View.OnClickListener?, onClick: View.OnClickListener) =
    bindChipOf(user, closeListener, onClick)

/** [app.ui4.setEmptyState], under the package the assigned picker imports it from. */
fun EmptyView.setEmptyState() = emptyState()
