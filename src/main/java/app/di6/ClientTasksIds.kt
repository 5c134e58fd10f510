package app.di6

import co.quateto.gap.R

/** Layouts of the client card's pages. */
object LayoutIds {
    /** The client's tasks page: the task list's own layout. */
    val CLIENT_TASKS = R.layout.screen_tasks_list
}

/** View ids of the client's tasks page. */
object ViewIds {
    val SWIPE = R.id.refresh
    val TASKS_LIST = R.id.list
    val PROGRESS = R.id.progress
    val EMPTY = R.id.empty
}

/** Texts of the client's empty tasks page. */
object EmptyStateIds {
    val EMPTY_TASKS_TITLE = R.string.tasks_empty_title
    val EMPTY_TASKS_MESSAGE = R.string.tasks_empty_message
}
