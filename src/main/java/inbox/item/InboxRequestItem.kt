/*
 * Shows an inbox request as a list row with avatar, platform icon, time, title, preview text and
 * an unread marker. Binding collects the task's avatar stream, and each image it emits redraws the
 * whole row through bindRequest. The preview is built from attachment counts, an optional sender
 * prefix and the message's plain text. Unbinding calls the superclass first and then puts back
 * placeholder backgrounds and images, which the next bindRequest removes again.
 */
package inbox.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.inbox.InboxColors
import app.inbox.InboxPlurals
import app.inbox.InboxStrings
import app.inbox.ItemIds
import app.inbox.ItemLayouts
import app.inbox.MessageIcons
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import app.parcel.GlideHolder
import app.ui.ContextUtils
import app.ui.DateFormatter
import app.ui4.setBackgroundTintRes
import co.quateto.inbox.model.InboxTask
import com.belbero.model.AbstractGlideImage
import com.belbero.model.message.LastMessage
import com.belbero.model.message.MessageKind

class InboxRequestItem(
    private val task: InboxTask,
    private val currentUserId: Long,
    override var decorations: Decorations
) : DecoratedItem<InboxRequestItem.RequestItemHolder>(), DecorationHolder {
    val requestId = task.inboxRequest.id
    override val type: Int = ItemIds.requestItem
    override val layoutRes: Int = ItemLayouts.itemRequest
    /**
     * Unlike hashCode, equality also compares decorations, so items that differ only in
     * decorations are unequal but share a hash.
     */
    override fun equals(other: Any?) = other === this || (other is InboxRequestItem &&
            other.task == task && other.decorations == decorations)

    override fun hashCode(): Int = ContextUtils.hashOf(task.inboxRequest)

    /**
     * The request id is the adapter's stable id and is also exposed as requestId.
     */
    override fun generateId(): Long = task.inboxRequest.id

    override fun containsDecoration(
        decorations: Decorations
    ): Boolean = DecorationDiff.replaceDecorations(this, decorations)

    override fun getViewHolder(v: View): RequestItemHolder =
        RequestItemHolder(v)

    class RequestItemHolder(view: View) : CoroutineViewHolder<InboxRequestItem>(view) {
        private val avatarView: ImageView = view.findViewById(ItemIds.avatar)
        private val platformIconView: ImageView = view.findViewById(ItemIds.platformIcon)
        private val timeView: TextView = view.findViewById(ItemIds.time)
        private val titleView: TextView = view.findViewById(ItemIds.title)
        private val previewView: TextView = view.findViewById(ItemIds.preview)
        private val unreadView: View = view.findViewById(ItemIds.unread)

        // Segments are appended in a fixed order: files count, images count, sender prefix, then
        // the plain content. For example, 2 files, no images and an outgoing EMAIL from the
        // current user give the file-count text, a space, the "you" string, a space, then the
        // content.
        private fun buildPreview(
            message: LastMessage,
            context: Context,
            currentUserId: Long,
            outgoing: Boolean
        ): String {
            val builder = StringBuilder()
            // A zero count skips its segment, and the plural form is chosen by the count itself.
            if (message.filesCount != 0) {
                val quantityString = context.resources.getQuantityString(
                    InboxPlurals.files,
                    message.filesCount
                )
                val string = context.getString(InboxStrings.attachmentCount, message.filesCount, quantityString)
                builder.append(string).append(" ")
            }
            if (message.imagesCount != 0) {
                val quantityString = context.resources.getQuantityString(
                    InboxPlurals.images,
                    message.imagesCount
                )
                val string = context.getString(InboxStrings.attachmentCount, message.imagesCount, quantityString)
                builder.append(string).append(" ")
            }
            // The sender prefix is added only for outgoing tasks whose message kind is external or
            // EMAIL.
            if (outgoing && (message.kind.isExternalMessage() ||
                        message.kind == MessageKind.EMAIL)
            ) {
                // The checks run in order: if currentUserId is itself 1, the "you" string wins
                // over the system sender. Any other id gets the user's name followed by ": ".
                if (message.userId == currentUserId) {
                    builder.append(context.getString(InboxStrings.you)).append(' ')
                } else if (message.userId != 1L) {
                    builder.append(message.userName).append(": ")
                } else if (message.userId == 1L) {
                    builder.append(context.getString(InboxStrings.systemSender)).append(' ')
                }
            }
            return builder.append(message.plainContent).toString()
        }

        // The Glide clear runs before the placeholder is set, so a pending avatar load cannot
        // later overwrite the reset view.
        private fun resetViews() {
            GlideHolder.glide.clear(avatarView)
            unreadView.visibility = View.GONE
            platformIconView.visibility = View.GONE
            platformIconView.setImageDrawable(null)
            titleView.text = null
            previewView.text = null
            timeView.text = null
            avatarView.setImageResource(MessageIcons.avatarPlaceholder)
            titleView.setBackgroundResource(MessageIcons.titlePlaceholder)
            previewView.setBackgroundResource(MessageIcons.previewPlaceholder)
            timeView.setBackgroundResource(MessageIcons.timePlaceholder)
        }

        private fun bindRequest(item: InboxRequestItem, image: AbstractGlideImage, outgoing: Boolean) {
            val request = item.task.inboxRequest
            val context = itemView.context
            // resetViews gave these text views placeholder backgrounds, and they are removed
            // before real content is shown.
            timeView.setBackground(null)
            titleView.setBackground(null)
            previewView.setBackground(null)
            val message = request.lastMessage
            // The time falls back to the request's updatedAt when there is no last message; if
            // both are null, the time view stays empty.
            val dateTime = message?.createdAt ?: request.updatedAt
            val preview = if (message != null) buildPreview(
                message, context, item.currentUserId, outgoing) else context.getString(InboxStrings.noMessage)
            timeView.text = if (dateTime == null) null else DateFormatter.formatDateTime(dateTime, context)
            titleView.text = request.name
            previewView.text = preview
            GlideHolder.plainBitmapRequest
                .load(image.url)
                .placeholder(image.placeholder(context))
                .into(avatarView)
            val iconRes = item.task.iconRes
            // The platform icon is shown only for a positive resource id. Otherwise it is left as
            // it was, which after resetViews means GONE.
            if (iconRes > 0) {
                platformIconView.setImageResource(iconRes)
                platformIconView.visibility = View.VISIBLE
            }
            // The marker shows only for unread requests, and its tint depends on whether the
            // request is notifiable.
            unreadView.visibility = if (request.read) View.GONE else View.VISIBLE
            unreadView.setBackgroundTintRes(if (request.isNotifiable) InboxColors.unreadNotifiable else InboxColors.unreadMuted)
        }

        // Payloads are ignored, so every bind collects the avatar again and rebinds the whole row.
        override fun bindView(item: InboxRequestItem, payloads: List<Any>) {
            onItemAttached(item)
        }
        override fun unbindView(item: InboxRequestItem) {
            // The superclass is called before the views are reset.
            super.unbindView(item)
            resetViews()
        }
        override fun onItemAttached(item: InboxRequestItem) {
            // Every image emitted on the "avatar" key triggers a full bindRequest, recomputing
            // isOutgoing each time.
            collectLatestSafely(item.task.avatar, "avatar") {
                currentImage ->
                bindRequest(item, currentImage, item.task.isOutgoing())
            }
        }
    }
}
