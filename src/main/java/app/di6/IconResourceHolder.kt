package app.di6

import co.quateto.gap.R

/**
 * Icons of the client screens: the info tab's button (edit, or locked for a client the user is
 * not assigned to; none on the other tabs) and the empty tasks page.
 */
object IconResourceHolder {
    const val noIcon = 0
    val infoEnabled = R.drawable.ic_edit
    val infoDisabled = R.drawable.ic_editor_rights
    val EMPTY_TASKS = R.drawable.ic_empty_tasks
}
