package app.di7

import co.quateto.gap.R

/**
 * View and menu item ids of the e-mail screens: the inbox filter and the opened e-mail.
 */
object ViewIds {
    val toolbar = R.id.toolbar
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
}
