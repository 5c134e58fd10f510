package app.ui.extensions

import co.quateto.gap.R
import com.belbero.ui.views.EmptyView

/**
 * The empty state of a search that found nothing.
 */
fun EmptyView.showEmptySearch() {
    setIconRes(R.drawable.ic_empty_search)
    setTitleRes(R.string.empty_search_title)
    setMessageRes(R.string.empty_search_message)
    clearAction()
}
