package app.di7

import co.quateto.gap.R

/**
 * View ids of the calls page: the call row's type and views, the page's views and menu items.
 */
object ViewIds {
    val callItem = R.id.callItem
    val callAvatar = R.id.callAvatar
    val callSpam = R.id.callSpam
    val callInterlocutor = R.id.callInterlocutor
    val callInterlocutorIcon = R.id.callInterlocutorIcon
    val callTitle = R.id.callTitle
    val callTime = R.id.callTime
    val callDescription = R.id.callDescription
    val participantList = R.id.participantList
    val threadLabel = R.id.threadLabel
    val menu_filter = R.id.menu_filter
    val menu_extra = R.id.menu_extra
    val calls_empty = R.id.calls_empty
    val calls_progress = R.id.calls_progress
    val calls_refresh = R.id.calls_refresh
    val calls_list = R.id.calls_list
    val calls_scroll_top = R.id.calls_scroll_top
    val calls_floating_date = R.id.calls_floating_date
}
