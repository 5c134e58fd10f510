/*
 * Represents one tag as a list row with a name, a count in plural form, a colour swatch, an
 * optional action button and an optional selection checkbox. createItems builds the rows and wraps
 * each with divider(), and bindView turns each row's flags into view visibility. createDelegate
 * returns an event hook that wires the listeners once per view holder. The hook looks up the
 * holder's current item on every event, so callbacks see the row bound now rather than the one
 * bound when the listener was set.
 */
package app.tag.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.items3.DecoratedItem
import app.ui4.setBackgroundTint
import com.google.android.material.checkbox.MaterialCheckBox
import com.belbero.model.properties.EntityType
import com.belbero.model.tag.Tag
import app.ui.ContextUtils as Hashes
import com.mikepenz.fastadapter.listeners.CustomEventHook
import tags.TagConstants
import tags.TagLayouts

class TagListItem(
    val itemTag: Tag,
    private val entityType: EntityType,
    override var isSelected: Boolean,
    override var isSelectable: Boolean,
    private var isChecked: Boolean
) : DecoratedItem<TagListItem.TagViewHolder>() {

    override val type get() = TagConstants.tagItem
    override val layoutRes get() = TagLayouts.tagListItem
    /**
     * The tag id doubles as the adapter item id.
     */
    override fun generateId() = itemTag.id
    fun isChecked() = isChecked
    fun setChecked(value: Boolean) {
        isChecked = value
    }

    /**
     * Hashing only the tag agrees with equals, which also requires equal tags.
     */
    override fun hashCode() = Hashes.hashOf(itemTag)

    override fun equals(other: Any?) =
        other === this || other is TagListItem && other.itemTag == itemTag && hasSameContent(other)

    override fun getViewHolder(v: View) = TagViewHolder(v)

    class TagViewHolder(view: View) : ItemAdapter.ViewHolder<TagListItem>(view) {
        private val nameView: TextView = itemView.findViewById(TagConstants.tagName)
        private val countView: TextView = itemView.findViewById(TagConstants.tagCount)
        private val colorView: View = itemView.findViewById(TagConstants.tagColor)

        val actionButton: TextView = itemView.findViewById(TagConstants.tagAction)
        val selectCheckbox: MaterialCheckBox = itemView.findViewById(TagConstants.tagSelect)

        override fun bindView(item: TagListItem, payloads: List<Any>) {
            nameView.text = item.itemTag.name
            // The plural resource comes from the entity type, and the count serves as both the
            // quantity and the format argument, so a count of 1 selects the singular form.
            countView.text = itemView.context.resources.getQuantityString(
                item.entityType.plural, item.itemTag.count, item.itemTag.count
            )
            colorView.setBackgroundTint(item.itemTag.color(colorView.context))
            // With the createItems defaults (selected, not selectable) the action button shows.
            // Once rows are selectable, it hides and the checkbox appears instead.
            actionButton.visibility =
                if (!item.isSelectable && item.isSelected) View.VISIBLE else View.GONE
            selectCheckbox.visibility =
                if (!item.isSelectable) View.GONE else View.VISIBLE
            selectCheckbox.isChecked = item.isChecked()
        }

        override fun unbindView(item: TagListItem) = Unit
    }

    companion object {
        fun createItems(
            list: List<Tag>,
            entityType: EntityType,
            isSelected: Boolean = true,
            isSelectable: Boolean = false,
            selectedIds: List<Long> = listOf()
        ): List<DecoratedItem<*>> =
            list.map { tag ->
                TagListItem(tag, entityType, isSelected, isSelectable, selectedIds.contains(tag.id))
                    .divider()
            }

        fun createDelegate(
            onItemClick: ((TagListItem) -> Unit)? = null,
            onAction: ((TagListItem) -> Unit)? = null,
            onCheckedChange: ((TagListItem, Boolean) -> Unit)? = null
        ) = object : CustomEventHook<DecoratedItem<*>>() {
            // Only holders whose class is exactly TagViewHolder get a view, so attachEvent
            // receives only those and the cast there holds.
            override fun onBind(viewHolder: RecyclerView.ViewHolder) = when (viewHolder::class.java) {
                TagViewHolder::class.java -> (viewHolder as TagViewHolder).itemView
                else -> null
            }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder
            ) {
                val holder = viewHolder as TagViewHolder

                holder.itemView.setOnClickListener {
                    val item = ItemAdapter.getHolderItem(holder) as? TagListItem ?: return@setOnClickListener
                    onItemClick?.invoke(item)
                }
                // The long-click and action-button listeners are set only when onAction is given,
                // so without it a long click is not consumed.
                if (onAction != null) {
                    holder.itemView.setOnLongClickListener {
                        val item = ItemAdapter.getHolderItem(holder) as? TagListItem ?: return@setOnLongClickListener false
                        onAction.invoke(item)
                        // Returning true consumes the long click.
                        true
                    }
                    holder.actionButton.setOnClickListener {
                        val item = ItemAdapter.getHolderItem(holder) as? TagListItem ?: return@setOnClickListener
                        onAction.invoke(item)
                    }
                }
                if (onCheckedChange != null) {
                    holder.selectCheckbox.setOnCheckedChangeListener { _, isChecked ->
                        val item = ItemAdapter.getHolderItem(holder) as? TagListItem ?: return@setOnCheckedChangeListener
                        onCheckedChange.invoke(item, isChecked)
                    }
                    // With a check handler, a row click toggles the checkbox instead
                    holder.itemView.setOnClickListener {
                        // This replaces the click listener set above, so onItemClick is no longer
                        // called. Flipping the checkbox fires its listener, which passes the new
                        // state to onCheckedChange.
                        holder.selectCheckbox.isChecked = !holder.selectCheckbox.isChecked
                    }
                }
            }
        }
    }
}
