package messenger

/**
 * Icons of the message rows: `F` the thread icon of the reactions row, `c` the dot of a thread
 * with unread messages. Under messenger.R, which points `c` at this package's own `messenger_c`.
 */
object DrawableRes {
    val F = R.drawable.F
    val c = R.drawable.c
    val ic_lightning = R.drawable.ic_lightning
    val ic_user_lightning = R.drawable.ic_user_lightning
    val icStatusError = R.drawable.ic_status_error
    val icStatusSending = R.drawable.ic_status_sending
    val icStatusSent = R.drawable.ic_status_sent
    val icStatusDelivered = R.drawable.ic_status_delivered
    val icStatusRead = R.drawable.ic_status_read
    val icEdited = R.drawable.ic_edited
    val icPinned = R.drawable.ic_pinned
    val avatarPlaceholder = R.drawable.avatar_placeholder
    val avatarBackground = R.drawable.avatar_background
    val uploadStatus = R.drawable.ic_upload_status
    val addReaction = R.drawable.ic_add_reaction
    val cancel = R.drawable.ic_message_cancel
    val copyText = R.drawable.ic_copy
    val createTask = R.drawable.ic_feed_task
    val createThread = R.drawable.ic_thread
    val delete = R.drawable.ic_delete
    val edit = R.drawable.ic_edit
    val reply = R.drawable.ic_reply
    val retry = R.drawable.ic_attachment_retry
    val share = R.drawable.ic_share_send
    val switchImportant = R.drawable.ic_priority_important
    val markRead = R.drawable.ic_status_read
    val resend = R.drawable.ic_status_sending
    val ic_muted = R.drawable.ic_muted
    val ic_unmuted = R.drawable.ic_unmuted
}
