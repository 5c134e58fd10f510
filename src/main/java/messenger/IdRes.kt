/*
 * Gathers generated view and item-type resource ids under short names so other code reads them
 * from one object. Each value is copied from R.id when the object is first touched, and ids are
 * plain Ints compared by value.
 */
package messenger

import co.quateto.gap.R

/**
 * View ids and item types of the message input and attachment items.
 */
object IdRes {
    /**
     * The one- and two-letter members keep their resource names as they are, so an id in a layout
     * and its member here match letter for letter.
     */
    val A = R.id.A
    val C = R.id.C
    val F = R.id.F
    val J0 = R.id.J0
    val P = R.id.P
    val l0 = R.id.l0
    val o = R.id.o
    val r = R.id.r
    val t0 = R.id.t0
    val additionalTextView = R.id.additionalTextView
    val attachButton = R.id.attachButton
    val buttonsLayout = R.id.buttonsLayout
    val messageInput = R.id.messageInput
    val sendButton = R.id.sendButton
    val comment_count_item = R.id.comment_count_item
    /**
     * The item-type members here differ from their resource names, so search by the resource name
     * (placeholder_item, text_message_item) when tracing a type.
     */
    val placeholderType = R.id.placeholder_item
    val textMessageType = R.id.text_message_item
    val G = R.id.G
    val n = R.id.n
    val L = R.id.L
    val U = R.id.U
    val message_text_item = R.id.message_text_item
    val message_text = R.id.message_text
    val lightning = R.id.lightning
    val status_first = R.id.status_first
    val status_last = R.id.status_last
    val message_reply_item = R.id.message_reply_item
    val linkPreviewItem = R.id.link_preview_item
    val previewTitle = R.id.previewTitle
    val previewSite = R.id.previewSite
    val previewDescription = R.id.previewDescription
    val previewImage = R.id.previewImage
    /**
     * message_item and messageItem below are different ids: messageItem points at
     * message_item_external.
     */
    val message_item = R.id.message_item
    val message_title = R.id.message_title
    val message_content = R.id.message_content
    val message_subtitle = R.id.message_subtitle
    val messageUserHeader = R.id.message_user_header
    val avatar = R.id.avatar
    val name = R.id.name
    val status = R.id.status
    val time = R.id.time
    val fileAttachmentItem = R.id.file_attachment_item
    val attachment = R.id.attachment
    val messageItem = R.id.message_item_external
    val avatarContainer = R.id.avatarContainer
    val senderName = R.id.senderName
    val participantReplyIcon = R.id.participantReplyIcon
    val receiverName = R.id.receiverName
    val messageEventItem = R.id.message_event_item
    val eventIcon = R.id.eventIcon
    val eventTitle = R.id.eventTitle
    val eventTime = R.id.eventTime
    val eventOutgoingParticipant = R.id.eventOutgoingParticipant
    val eventOutgoingIcon = R.id.eventOutgoingIcon
    val eventParticipants = R.id.eventParticipants
    val spam = R.id.spam
    val messageImageAttachItem = R.id.message_image_attach_item
    val image = R.id.image
    val uploadingStatus = R.id.uploadingStatus
    val progressIndicator = R.id.progressIndicator
    val cancelUploading = R.id.cancelUploading
    /**
     * statusFirst and statusLast read the same ids as status_first and status_last, so a view
     * found by either name is the same view.
     */
    val statusFirst = R.id.status_first
    val statusLast = R.id.status_last
    val title = R.id.title
    val usersContainer = R.id.usersContainer
    val userName = R.id.userName
    val compactMessageItem = R.id.compact_message_item
    val preview = R.id.preview
    val date = R.id.date
}
