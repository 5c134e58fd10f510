/*
 * Serializable model of one email message, with snake_case JSON keys mapped to camelCase fields
 * through SerialName. The Joda DateTime delivery time is Contextual, so the serializers module in
 * use must supply a serializer for it. Attachments arrive as a nested list of EmailAttach entries.
 */
package com.belbero.model.email

import app.ui.isSameDay
import com.belbero.model.contact.Client
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * The -1 defaults on the chat, message, inbox and inbox contact ids take effect when those keys
 * are absent from the input.
 */
@Serializable
class Email (
    @JvmField
    val id: Long,

    @JvmField
    val from: String,
    @JvmField
    @SerialName("from_name")
    val fromName: String?,

    @JvmField
    val to: String,
    @JvmField
    val title: String?,

    @JvmField
    val content: String,
    @JvmField
    @SerialName("html_content")
    val htmlContent: String?,

    @JvmField
    @SerialName("delivered_at")
    @Contextual
    val deliveredAt: DateTime,

    @JvmField
    val mailbox: Mailbox,
    @JvmField
    val readed: Boolean,

    @JvmField
    @SerialName("last_from_client")
    val lastFromClient: Boolean,

    @JvmField
    val client: Client?,

    @JvmField
    @SerialName("email_attachments")
    val emailAttachments: List<EmailAttach>,

    @JvmField
    @SerialName("email_account_id")
    val emailAccountId: Long,

    @JvmField
    @SerialName("chat_id")
    val chatId: Long = -1,
    @JvmField
    @SerialName("message_id")
    val messageId: Long = -1,
    @JvmField
    @SerialName("thread_id")
    val threadId: Long?,
    @JvmField
    @SerialName("inbox_id")
    val inboxRequestId: Long = -1,
    @JvmField
    @SerialName("inbox_contact_id")
    val inboxContactId: Long = -1,
) {

    /**
     * Only the INBOX mailbox counts as incoming; any other Mailbox value returns false.
     */
    fun isIncoming(): Boolean = mailbox == Mailbox.INBOX

    /**
     * Delegates the day comparison to the isSameDay extension on DateTime, checking the other
     * email's delivery time against this one.
     */
    fun isSameDay(email: Email): Boolean {
        return email.deliveredAt.isSameDay(
            deliveredAt
        )
    }
}
