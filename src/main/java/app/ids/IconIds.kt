package app.ids

import co.quateto.gap.R

/**
 * Icons of the calls page: its empty state, filter menu item and call actions.
 */
object IconIds {
    val ic_calls_empty = R.drawable.ic_calls_empty
    val ic_call = R.drawable.ic_call
    val ic_copy = R.drawable.ic_copy
    val ic_play = R.drawable.ic_play
    val ic_comment = R.drawable.ic_comment
    val ic_spam = R.drawable.ic_spam_gray_24dp
    val ic_person_add = R.drawable.ic_person_add
    val ic_person = R.drawable.ic_person
    val ic_history = R.drawable.ic_history
    val ic_inbox = R.drawable.ic_inbox
    val ic_filter = R.drawable.filter_inactive_24
    val ic_filter_active = R.drawable.filter_active_24
}
