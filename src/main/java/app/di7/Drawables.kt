package app.di7

import co.quateto.gap.R

/**
 * Avatars and badges of the call and e-mail rows in a chat feed.
 */
object Drawables {
    val callIncoming = R.drawable.ic_inbox_call_incoming_40dp
    val callOutgoing = R.drawable.ic_inbox_call_outgoing_40dp
    val callDefault = R.drawable.ic_inbox_call_40dp
    val callBadge = R.drawable.ic_call_colored_20dp
    val emailSent = R.drawable.ic_inbox_mail_sent_40dp
    val emailDefault = R.drawable.ic_mail_filled_40dp
    val emailBadge = R.drawable.ic_mail_colored_20dp
}
