/*
 * View and menu ids of the leads pages, held as plain Int vals that each repeat one R.id constant.
 * Section comments group them: the calls page and its row, the e-mail screens, the inbox filter,
 * the e-mail toolbar menu, the e-mail header and body, and the calls filter.
 */
package app.di7

import co.quateto.gap.R

/**
 * View and menu item ids of the leads pages: the calls page and its call row, the e-mail screens.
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
    /**
     * menu_filter and menu_extra sit among the calls page ids, but they are menu item ids,
     * compared with a chosen item's id rather than looked up in a layout.
     */
    val menu_filter = R.id.menu_filter
    val menu_extra = R.id.menu_extra
    val calls_empty = R.id.calls_empty
    val calls_progress = R.id.calls_progress
    val calls_refresh = R.id.calls_refresh
    val calls_list = R.id.calls_list
    val calls_scroll_top = R.id.calls_scroll_top
    val calls_floating_date = R.id.calls_floating_date

    // E-mail screens
    val toolbar = R.id.toolbar
    /**
     * toolbar and title are generic R.id names that other screens use too, so they pick the right
     * view only within the layout being searched.
     */
    val title = R.id.title

    // Inbox filter
    val mailboxSpinner = R.id.mailboxSpinner
    val ownershipSpinner = R.id.ownershipSpinner
    val applyButton = R.id.applyButton
    val resetButton = R.id.resetButton

    // E-mail toolbar menu
    val menuReply = R.id.menuReply
    val menuCall = R.id.menuCall
    val menuMessage = R.id.menuMessage
    val menuClient = R.id.menuClient

    // E-mail header, body and attachments
    val sentAt = R.id.sentAt
    val fromTitle = R.id.fromTitle
    val fromSubtitle = R.id.fromSubtitle
    val toTitle = R.id.toTitle
    val toSubtitle = R.id.toSubtitle
    val webView = R.id.webView
    val scroll = R.id.scroll
    val emailProgress = R.id.emailProgress
    val attachmentsHolder = R.id.attachmentsHolder

    // Calls filter
    val participantsSpinner = R.id.participantsSpinner
    val filterStateSpinner = R.id.filterStateSpinner
    val dateRangeSpinner = R.id.dateRangeSpinner
    val callTypeSpinner = R.id.callTypeSpinner
    val virtualPhoneSpinner = R.id.virtualPhoneSpinner
    val callParticipantLayout = R.id.callParticipantLayout
}
