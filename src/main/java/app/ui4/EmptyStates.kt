package app.ui4

import com.belbero.ui.views.EmptyView

/**
 * [setEmptyState] for a binder that holds the view: shows the "nothing found" state in [view].
 */
fun setEmptyState(view: EmptyView) = view.setEmptyState()
