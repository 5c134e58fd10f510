/*
 * Chat row item that shows a link preview card with a title, a site name, an optional description
 * and an optional image. The item carries the message task, its flags and its decorations. equals,
 * hashCode and generateId decide how the list diffs it. The holder fills the views from the
 * preview in bindView and hides the image again in unbindView.
 */
package app.chat.item

import adapter.ItemAdapter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat3.ChatRowItem
import com.belbero.model.message.LinkPreview
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import app.parcel.GlideHolder
import messenger.IdRes
import messenger.IntRes
import org.koin.core.component.KoinComponent
import app.task.MessageTask
import app.ui.ContextUtils

class LinkPreviewItem(
    override val task: MessageTask,
    override val flags: Int,
    private val linkPreview: LinkPreview,
    override var decorations: Decorations
) : DecoratedItem<LinkPreviewItem.LinkPreviewHolder>(), ChatRowItem, DecorationHolder {
    override val type: Int = IdRes.linkPreviewItem
    override val layoutRes: Int = IntRes.itemLinkPreview

    /**
     * Equality looks only at the preview and the flags, so items from different tasks or with
     * different decorations but the same preview compare equal. hashCode uses the preview alone,
     * which stays consistent with that.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is LinkPreviewItem -> false
            else -> {
                other.linkPreview == linkPreview &&
                        other.flags == flags
            }
        }
    }

    override fun hashCode(): Int {
        return linkPreview.hashCode()
    }

    /**
     * The id mixes the task uuid with the preview URL, so the same link in two messages gets
     * separate ids.
     */
    override fun generateId(): Long {
        return ContextUtils.hashCodeLong(task.uuid, linkPreview.url)
    }

    override fun containsDecoration(decoration: Decorations): Boolean {
        return DecorationDiff.replaceDecorations(this, decoration)
    }

    override fun withFlags(flags: Int): LinkPreviewItem {
        return LinkPreviewItem(task, flags, linkPreview, decorations)
    }

    override fun getViewHolder(view: View): LinkPreviewHolder {
        return LinkPreviewHolder(view)
    }

    class LinkPreviewHolder(
        itemView: View
    ): ItemAdapter.ViewHolder<LinkPreviewItem>(itemView), KoinComponent  {

        private val titleView = itemView.findViewById<TextView>(IdRes.previewTitle)
        private val siteView = itemView.findViewById<TextView>(IdRes.previewSite)
        private val descriptionView = itemView.findViewById<TextView>(IdRes.previewDescription)
        private val imageView = itemView.findViewById<ImageView>(IdRes.previewImage)

        private val imageRequest = GlideHolder.plainBitmapRequest

        override fun bindView(item: LinkPreviewItem, payloads: List<Any>) {
            // Destructuring follows LinkPreview's component order: site, description, imageUrl,
            // title.
            val (site, description, imageUrl, title) = item.linkPreview
            when (imageUrl) {
                // A null image URL leaves the image view as it is; unbindView is what sets it GONE
                // between binds.
                null -> Unit
                else -> {
                    imageView.visibility = View.VISIBLE
                    imageRequest.load(imageUrl).into(imageView)
                }
            }
            titleView.text = title
            siteView.text = site
            // With a null or blank description the site text may wrap to two lines; otherwise it
            // is held to one.
            siteView.maxLines = when {
                description.isNullOrBlank() -> 2
                else -> 1
            }
            descriptionView.text = description
            descriptionView.visibility = if (description.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        override fun unbindView(item: LinkPreviewItem) {
            imageView.visibility = View.GONE
        }
    }

}
