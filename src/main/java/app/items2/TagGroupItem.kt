/*
 * Shows a list of tags as colored chips in a ChipGroup, with at most five chips followed by a "+N"
 * label for the remaining tags. The item holds the tag list, and the holder rebuilds the group's
 * children on every bind. Touch listeners on the group and on each chip return true, so those
 * views consume touches themselves. Equality, hash code and id all come from the tag list.
 */
package app.items2

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import adapter.ItemAdapter
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import app.deals.list.R
import app.items3.DecoratedItem
import app.ui.dpToPx
import app.ui.longHashCodeOf
import app.ui.hashCodeOf
import app.ui4.addChip
import com.google.android.material.chip.ChipGroup
import com.belbero.model.tag.Tag

class TagGroupItem(
    private val tags: List<Tag>,
) : DecoratedItem<TagGroupItem.TagGroupHolder>() {

    override val type = R.id.tagGroupType
    override val layoutRes = R.layout.tag_group

    class TagGroupHolder(view: View) : ItemAdapter.ViewHolder<TagGroupItem>(view) {
        private val tagContainer = view.findViewById<ChipGroup>(R.id.tagContainer)

        init {
            tagContainer.setOnTouchListener { v, event -> onContainerTouch(v, event) }
        }

        /**
         * Builds the label for tags beyond the first five, for example 8 tags gives "+3" (8 - 5),
         * at a fixed height of 28dp converted to pixels.
         */
        private fun createCountChip(context: Context, tagCountDiff: Int) = TextView(context).apply {
            text = "+$tagCountDiff"
            gravity = Gravity.CENTER
            TextViewCompat.setTextAppearance(this, R.style.iconTextColor)
            setTextColor(ContextCompat.getColor(context, R.color.countChipTextColor))
            layoutParams = ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 28.dpToPx())
        }

        override fun bindView(item: TagGroupItem, payloads: List<Any>) {
            // Holders are recycled, so the previous item's chips are removed first; otherwise
            // chips from earlier binds would pile up.
            tagContainer.removeAllViews()

            // Only the first five tags get chips, each taking its id and name from the tag and its
            // background from the tag's color resolved against the chip's context.
            item.tags.take(5).forEach {
                val chip = addChip(tagContainer, it.id, it.name, null)
                chip.setTextColor(ContextCompat.getColor(chip.context, R.color.chipTextColor))
                chip.chipBackgroundColor = ColorStateList.valueOf(it.color(chip.context))
                chip.setOnTouchListener { v, event -> onChipTouch(v, event) }

                tagContainer.addView(chip)
            }

            // Strictly more than five is needed, so exactly five tags shows no count label, while
            // six shows "+1".
            if (item.tags.size > 5)
                tagContainer.addView(createCountChip(tagContainer.context, item.tags.size - 5))
        }

        override fun unbindView(item: TagGroupItem) {
        }

        // Consumes every touch on the container.
        private fun onContainerTouch(v: View, event: MotionEvent): Boolean {
            return true
        }

        // Consumes every touch on a chip.
        private fun onChipTouch(v: View, event: MotionEvent): Boolean {
            return true
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true

        if (other !is TagGroupItem)
            return false

        // Equal tag lists are not enough, because the hasSameContent check from DecoratedItem must
        // also pass.
        return other.tags == tags && other.hasSameContent(this)
    }

    override fun hashCode(): Int {
        return hashCodeOf(tags)
    }

    /**
     * The id comes from the tag list alone, so two items with equal lists get the same id.
     */
    override fun generateId(): Long {
        return longHashCodeOf(tags)
    }

    override fun getViewHolder(v: View): TagGroupHolder {
        return TagGroupHolder(v)
    }

    companion object
}
