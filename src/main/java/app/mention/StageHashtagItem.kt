/*
 * Wraps a CRM Stage and its MetaText.HashtagText as a list row whose root view shows the stage
 * name after a "#".
 */
package app.mention

import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import app.items3.DecoratedItem
import chat.component.LayoutIds
import chat.component.MetaText
import chat.component.ResourceIds
import co.quateto.core.model.crm.Stage

class StageHashtagItem(
	val stage: Stage,
	val hashtag: MetaText.HashtagText
) : DecoratedItem<StageHashtagItem.HashtagViewHolder>() {
	override val layoutRes: Int = LayoutIds.stageHashtagItem
	override val type: Int = ResourceIds.stageHashtagItemType

	/**
	 * The item id comes from the stage id, but equals and hashCode use only the stage name, so two
	 * stages that share a name compare equal even when their ids differ.
	 */
	override fun generateId(): Long = stage.id

	override fun getViewHolder(v: View): HashtagViewHolder = HashtagViewHolder(v)

	override fun hashCode(): Int = stage.name.hashCode()

	override fun equals(other: Any?): Boolean = other === this ||
            other is StageHashtagItem && other.stage.name == stage.name

	class HashtagViewHolder(view: View) : FastAdapter.ViewHolder<StageHashtagItem>(view) {
		/**
		 * Casts the root view to TextView, so the cast fails if the layout root is anything else;
		 * a stage named Lead shows as "#Lead".
		 */
		override fun bindView(item: StageHashtagItem, payloads: List<Any>) {
			(itemView as TextView).text = "#${item.stage.name}"
		}

		override fun unbindView(item: StageHashtagItem) {}
	}
}
