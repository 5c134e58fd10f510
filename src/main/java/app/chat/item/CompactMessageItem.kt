/*
 * Shows one chat message as a compact row with an avatar, a preview text and a relative date.
 * equals and hashCode decide whether two rows show the same data. getChangePayload packs the
 * differing parts into an ItemCounter, and Holder.bindView reads those bits back, so a partial
 * update rewrites only the changed views. The avatar follows a separate path: it is loaded from
 * the user stream in onItemAttached, not in bindView.
 */
package app.chat.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.chat3.MessageFlags
import app.chat3.addFlag
import app.chat3.addFlagIf
import app.chat3.hasFlag
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import app.parcel.GlideHolder
import app.task.MessageTask
import app.ui.ContextUtils
import app.ui.DateFormatter
import app.ui.NumberFormatUtils
import messenger.IdRes
import messenger.IntRes

class CompactMessageItem(
    override val task: MessageTask,
    override val flags: Int,
    override var decorations: Decorations
) : DecoratedItem<CompactMessageItem.Holder>(), ChatRowItem, DecorationHolder {

    override val type: Int
        get() = IdRes.compactMessageItem

    override val layoutRes: Int
        get() = IntRes.item_compact_message

    override fun equals(other: Any?): Boolean = (other === this) || run {
        if (other !is CompactMessageItem) return@run false
        (other.task.message.content == task.message.content)
            && (other.task.message.filesCount == task.message.filesCount)
            && (other.task.message.imagesCount == task.message.imagesCount)
            && (other.task.message.createdAt == task.message.createdAt)
            && (other.task.userTask.userId == task.userTask.userId)
            && hasSameContent(other)
    }

    // Payload bits: 1 = user, 2 = preview, 4 = date
    override fun getChangePayload(other: DecoratedItem<*>): Any? {
        // An item of another type yields ItemCounter(0), which carries none of the bits 1, 2 or 4.
        if (other !is CompactMessageItem) return ItemCounter(0)
        return with(MessageFlags) {
            // Starts from 0 and adds each bit whose field differs. For example, a message edited
            // in place with the same author and time differs only in content, so only bit 2 is set
            // and bindView rewrites just the preview.
            0.addFlagIf(
                other.task.userTask.userId != task.userTask.userId,
                1
            ).addFlagIf(
                (other.task.message.content != task.message.content)
                    || (other.task.message.filesCount != task.message.filesCount)
                    || (other.task.message.imagesCount != task.message.imagesCount),
                2
            ).addFlagIf(
                other.task.message.createdAt != task.message.createdAt,
                4
            )
        }.let(::ItemCounter)
    }

    /**
     * Hashes exactly the five fields that equals compares directly, so two equal items also hash
     * alike.
     */
    override fun hashCode(): Int {
        return ContextUtils.hashCodeOf(
            task.message.content,
            task.message.createdAt,
            task.message.imagesCount,
            task.message.filesCount,
            task.userTask.userId
        )
    }

    /**
     * The id depends only on the message id, not on content or date, so an edited message keeps
     * its row id and is diffed as a change of that row.
     */
    override fun generateId(): Long {
        return ContextUtils.hashCodeLong("compact_message", task.message.id)
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    override fun withFlags(flags: Int): CompactMessageItem {
        return CompactMessageItem(task, flags, decorations)
    }

    override fun containsDecoration(d: Decorations): Boolean {
        return DecorationDiff.replaceDecorations(this, d)
    }

    class Holder(itemView: View) : CoroutineViewHolder<CompactMessageItem>(itemView) {
        private val imageView = itemView.findViewById<ImageView>(IdRes.avatar)
        private val previewText = itemView.findViewById<TextView>(IdRes.preview)
        private val dateText = itemView.findViewById<TextView>(IdRes.date)

        override fun onItemAttached(item: CompactMessageItem) {
            // Each user the stream delivers reloads the avatar, so a changed user updates the
            // picture without a full rebind.
            collectSafely(item.task.userTask.users, "user") { user ->
                val image = user.glideImage()
                val context = imageView.context

                // The placeholder is 20 dp square, converted to pixels with the view's resources.
                GlideHolder.plainBitmapRequest
                    .load(image.url)
                    .placeholder(
                        image.placeholder(
                            context,
                            NumberFormatUtils.dpToPx(20, context.resources),
                            NumberFormatUtils.dpToPx(20, context.resources),
                        )
                    )
                    .into(imageView)
            }
        }
        override fun bindView(item: CompactMessageItem, payloads: List<Any>) {
            var flags = 0
            // A full bind (no payloads) sets bits 1, 2 and 4. Otherwise the counts of all
            // ItemCounter payloads are merged, and other payloads are ignored. Bit 1 has no branch
            // here because the avatar is drawn in onItemAttached.
            if (payloads.isEmpty()) {
                flags = 1
                    .addFlag(2)
                    .addFlag(4)
            } else payloads.forEach { payloadItem ->
                if (payloadItem is ItemCounter) {
                    flags = flags.addFlag(payloadItem.count)
                }
            }

            val context = itemView.context

            if (flags.hasFlag(2)) {
                previewText.text = item.task.message.preview(context)
            }

            if (flags.hasFlag(4)) {
                dateText.text = DateFormatter.formatRelative(item.task.message.createdAt, context)
            }
        }

        override fun unbindView(item: CompactMessageItem) {
            super.unbindView(item)
            // Clears the avatar so a recycled holder shows no picture from its previous message
            // while the next load runs.
            imageView.setImageDrawable(null)
        }
    }

    companion object
}
