/*
 * Shows a tag as a group row with three parts: a white tag icon on a circle tinted with the tag's
 * colour, the tag name, and the item count followed by a plural word. The holder binds all three
 * from the Tag on each bindView call. It reads every child view through a cache kept per holder.
 */
package app.feed.item

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.R
import adapter.ItemAdapter
import app.items3.DecoratedItem
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.belbero.model.tag.Tag

class TagGroupItem(
    val groupTag: Tag,
) : DecoratedItem<TagGroupItem.TagGroupViewHolder>() {
    override val type: Int = R.id.tag_group_item

    override val layoutRes: Int = R.layout.item_tag_group

    override fun getViewHolder(v: View) = TagGroupViewHolder(v)

    class TagGroupViewHolder(
        val containerView: View,
    ) : ItemAdapter.ViewHolder<TagGroupItem>(containerView) {
        private val viewCache: MutableMap<Int, View> = mutableMapOf()
        val context: Context
            get() = containerView.context

        override fun unbindView(item: TagGroupItem) { }

        override fun bindView(
            item: TagGroupItem,
            payloads: List<Any>,
        ) {
            // The icon is tinted white after loading. The null-safe apply skips the tint when no
            // drawable comes back.
            findCachedView(R.id.avatar).apply {
                with(this as AvatarImageView) {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    icon =
                        ContextCompat
                            .getDrawable(context, R.drawable.ic_tag)
                            .apply { this?.setTint(Color.WHITE) }
                }
            }
            findCachedView(R.id.tagName).apply {
                with(this as TextView) {
                    text =
                        item.groupTag.name

                    // This lookup hits the cache, so it returns the same avatar view set up above.
                    // Its background circle takes the tag's colour.
                    findCachedView(R.id.avatar).apply {
                        with(this as ImageView) {
                            background =
                                ContextCompat.getDrawable(context, R.drawable.circle_background)
                                    .apply { this?.setTint(item.groupTag.color(context)) }
                        }
                    }
                }
            }
            findCachedView(R.id.tagCount).apply {
                with(this as TextView) {
                    // The plural form is chosen by the same count it follows. For example, a count
                    // of 3 gives "3 " plus the quantity string for 3.
                    text =
                        "${item.groupTag.count} ${context.resources.getQuantityString(R.plurals.tag_items, item.groupTag.count)}"
                }
            }
        }

        private fun findCachedView(id: Int): View? {
            // getOrPut runs findViewById only the first time this holder asks for an id.
            return viewCache.getOrPut(id) { containerView.findViewById(id) }
        }
    }
}
