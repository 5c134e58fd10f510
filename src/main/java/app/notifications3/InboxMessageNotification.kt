/*
 * Represents one inbox chat message received as a string data map and renders it as a grouped
 * messaging-style notification. parse builds an instance from the map and returns null when a
 * required key is missing or a number fails to parse. createNotification builds a heading from the
 * count of previous messages and fills a MessagingStyle from those previous messages that are also
 * inbox messages. It then adds either a reply action or a large icon. The notification id is
 * derived only from inboxId.
 */
package app.notifications3

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.callrecord.InboxCallTarget
import app.notification2.ChatNotification
import app.res.PluralIds
import app.res.StringIds
import app.ui.ContextUtils
import app.ui.isApi24
import co.quateto.core.MainActivity
import com.belbero.model.GlideImage
import com.belbero.model.inbox.InboxContactKind
import java.util.Date

open class InboxMessageNotification(
    private val text: String,
    private val title: String,
    val inboxId: Long,
    private val inboxName: String,
    private val contactKind: InboxContactKind,
    override val chatId: Long,
    private val linkUrl: String
) : ChatNotification() {

    private val emptyText = ""

    /**
     * Captured when the object is constructed, which is when the push is parsed. It is exposed as
     * date, which buildMessagingStyle uses as the message timestamp.
     */
    private val receivedAt = Date()

    override val date get() = receivedAt
    override val link get() = linkUrl

    override val avatarImage: GlideImage get() = throw IllegalAccessException()

    override fun createContentIntent(context: Context): Intent {
        val target = InboxCallTarget(inboxId)
        return MainActivity.createIntent(context, target)
    }

    override val senderId get() = inboxId
    override val sender get() = inboxName

    override fun getNotificationId() = ContextUtils.hashCodeOf(inboxId)

    /**
     * Combines the sender (inboxName) with the message text. InboxSummaryNotification shows these
     * titles as the lines of its expanded view.
     */
    override fun getTitle(context: Context) =
        context.getString(StringIds.INBOX_MESSAGE_TITLE, sender, text)
    override fun getText(context: Context) = text

    override fun getChannelId(): String {
        return "inbox"
    }

    override suspend fun createNotification(
        context: Context,
        previousMessages: List<ChatNotification>,
        person: Person
    ): Notification {

        // The count is the size of previousMessages as passed in. For example, a list of three
        // yields the MESSAGE_AMOUNT quantity string for 3.
        val numberOfNotifications = previousMessages.size
        val numberOfChats = context.resources.getQuantityString(
            PluralIds.MESSAGE_AMOUNT, numberOfNotifications, numberOfNotifications
        )
        val heading = context.getString(StringIds.INBOX_MESSAGES_HEADING, sender, numberOfChats)

        // GROUP_INBOX is the same group InboxSummaryNotification marks itself summary of.
        // GROUP_ALERT_CHILDREN makes the individual messages alert rather than the summary.
        val builder = NotificationCompat.Builder(context, "INBOX_CHANNEL")
            .configureBuilder(context)
            .setGroup("GROUP_INBOX")
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentTitle(heading)
            .setContentText(text)
            .setStyle(buildMessagingStyle(heading, context, previousMessages, person))

        // The reply action is added only on API 24 and above for messenger contact kinds. Every
        // other case gets the kind's large icon instead, so one notification never carries both.
        if (isApi24() && contactKind.isMessenger) {
            builder.addAction(buildReplyAction(context, contactKind.messageKind))
        } else {
            val icon = BitmapFactory.decodeResource(context.resources, contactKind.largeIconRes)
            builder.setLargeIcon(icon)
        }

        return builder.build()
    }

    override suspend fun buildMessagingStyle(
        heading: String,
        context: Context,
        previousMessages: List<ChatNotification>,
        person: Person
    ): NotificationCompat.MessagingStyle {

        // Previous messages of other ChatNotification types are skipped. Each remaining one gets
        // its own Person, named by its inbox name, keyed by its inbox id as a string, and given
        // its contact kind's small icon.
        return NotificationCompat.MessagingStyle(person)
            .setConversationTitle(heading)
            .setGroupConversation(true).also { style ->
                previousMessages.asSequence().filterIsInstance<InboxMessageNotification>()
                    .forEach { prevMsg ->
                        style.addMessage(
                            prevMsg.getText(context),
                            prevMsg.date.time,
                            Person.Builder().setName(prevMsg.sender).setKey(prevMsg.senderId.toString())
                                .setIcon(IconCompat.createWithResource(context, prevMsg.contactKind.smallIconRes))
                                .build()
                        )
                    }
            }
    }

    companion object {
        /**
         * All seven keys are required, and inbox_id and chat_id must parse as Long; otherwise the
         * result is null. message_kind is upper-cased before matching by enum name, so lowercase
         * input matches. A name with no matching constant makes valueOf throw
         * IllegalArgumentException instead of returning null.
         */
        fun parse(data: Map<String, String>): InboxMessageNotification? {
            val text = data["text"] ?: return null
            val title = data["title"] ?: return null
            val inboxId = data["inbox_id"]?.toLongOrNull() ?: return null
            val inboxName = data["inbox_name"] ?: return null
            val chatId = data["chat_id"]?.toLongOrNull() ?: return null
            val linkUrl = data["link_url"] ?: return null
            val messageKind = data["message_kind"]?.uppercase()?.let {
                InboxContactKind.valueOf(it)
            } ?: return null
            return InboxMessageNotification(
                text, title, inboxId, inboxName, messageKind, chatId, linkUrl
            )
        }
    }
}
