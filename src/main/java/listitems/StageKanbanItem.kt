/*
 * Renders a kanban stage as a list row with its name, deal count, total cost and color, plus a
 * drag handle icon. toItems turns kanban columns into these rows. createDragEvent links a touch on
 * the handle to a drag start that the caller supplies, and leaves the actual move to that caller.
 */
package listitems

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.funnel2.R
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.parcel.CurrencyFormatter
import app.ui4.setBackgroundTint
import co.quateto.core.model.crm.DealsKanban
import co.quateto.core.model.crm.Stage
import app.ui.hashCodeOf
import com.mikepenz.fastadapter.listeners.CustomEventHook

class StageKanbanItem(val stage: Stage, val deals: Int, val totalCost: Double) : DecoratedItem<StageKanbanItem.StageViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_stage

    override val type: Int = R.id.stage_item

    /**
     * Equality also compares deals and totalCost, so a changed count or amount makes rows unequal.
     * hashCode uses only stage.id, which equal items still share.
     */
    override fun equals(other: Any?): Boolean =
        other === this ||
                other is StageKanbanItem &&
                stage == other.stage &&
                deals == other.deals &&
                totalCost == other.totalCost &&
                hasSameContent(other)

    override fun hashCode(): Int = hashCodeOf(stage.id)

    override fun generateId(): Long = stage.id

    override fun getViewHolder(v: View): StageViewHolder = StageViewHolder(v)

    class StageViewHolder(view: View) : CoroutineViewHolder<StageKanbanItem>(view) {

        val iconView: ImageView = view.findViewById(R.id.icon)
        private val titleView: TextView = view.findViewById(R.id.title)
        private val subtitleView: TextView = view.findViewById(R.id.subtitle)
        private val colorView: View = view.findViewById(R.id.color)

        override fun bindView(item: StageKanbanItem, payloads: List<Any>) {
            titleView.text = item.stage.name
            // deals is passed twice: once to pick the plural form and once as the format argument.
            val dealsText = subtitleView.context.resources.getQuantityString(R.plurals.deals, item.deals, item.deals)
            val amount = CurrencyFormatter.formatAmount(item.totalCost)
            // The plural text and the formatted amount fill the two arguments of stage_subtitle.
            subtitleView.text = subtitleView.context.getString(R.string.stage_subtitle, dealsText, amount)
            colorView.setBackgroundTint(item.stage.color(colorView.context))
        }

    }

    companion object {

        /**
         * Each column becomes one row with divider() applied, and a null totalCost is read as 0.0.
         * The first row then gets divider(false) and topShadow(), and an empty column list yields
         * an empty result.
         */
        fun toItems(columns: List<DealsKanban.Column>): List<DecoratedItem<*>> =
            columns.map { column -> StageKanbanItem(column.stage, column.total, column.totalCost ?: 0.0).divider() }.also { items ->
                items.firstOrNull()?.let { it.divider(false).topShadow() }
            }

        fun createDragEvent(
            onStartDrag: (StageViewHolder) -> Unit
        ): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {

                @SuppressLint("ClickableViewAccessibility")
                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    // onBind returns iconView, so the view given here is always that ImageView.
                    val imageView = view as ImageView
                    viewHolder as StageViewHolder
                    imageView.setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            onStartDrag(viewHolder)
                        }
                        // Returning false leaves the touch unconsumed, so other listeners still
                        // receive it.
                        false
                    }
                }

                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    return if (viewHolder.javaClass == StageViewHolder::class.java) {
                        (viewHolder as StageViewHolder).iconView
                    } else null
                }
            }
    }
}
