/*
 * Builds the status picker list for a FastAdapter: a header action button followed by one
 * StatusItem per UserStatus. Each row's text is the status title plus a styled duration phrase. A
 * row is marked selected when its id equals currentStatusId, and -1 means no current status and
 * drops the header action. Row taps reach the caller only through the hook from
 * createClickHandler.
 */
package app.ui.items

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.deals.list.ActionButtonItem
import app.di.user.R
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.belbero.model.user.UserStatus
import org.joda.time.Duration

class StatusItem(
    val id: Long,
    val text: SpannedString,
    val emoji: String,
    decorations: Decorations,
) : DecoratedItem<StatusItem.StatusViewHolder>(), DecorationHolder {

    override var decorations = decorations
    override val layoutRes = R.layout.item_status
    override val type = R.id.status_item

    /**
     * Equality uses id and text only; emoji, decorations and selection are ignored. hashCode uses
     * id alone, which stays consistent because equal items share an id.
     */
    override fun equals(other: Any?) =
        other === this || (other is StatusItem && other.id == id && other.text == text)

    override fun hashCode() = id.hashCode()

    /**
     * The status id becomes the adapter identifier, so input statuses must have distinct ids to
     * keep rows distinct.
     */
    override fun generateId() = id

    override fun getViewHolder(v: View) = StatusViewHolder(v)

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    class StatusViewHolder(view: View) : FastAdapter.ViewHolder<StatusItem>(view) {

        private val emojiView = view.findViewById<TextView>(R.id.emoji)
        private val textView = view.findViewById<TextView>(R.id.text)
        private val selectedIcon = view.findViewById<ImageView>(R.id.selected)

        override fun bindView(item: StatusItem, payloads: List<Any>) {
            emojiView.text = item.emoji
            textView.text = item.text
            // isSelected is set in buildStatusItems, not from a field of this item.
            selectedIcon.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: StatusItem) {}
    }

    companion object {

        /**
         * Input is in seconds. Joda's standard hours and minutes truncate, and hours win: 5400 s
         * gives 1 hour, 90 s gives 1 minute, 45 s gives the less-than-a-minute string. The local
         * val shadows the Int parameter.
         */
        private fun formatDuration(duration: Int, context: Context): String {
            // Multiplying by 1000L widens to Long, so large second counts do not overflow Int.
            val duration = Duration(duration * 1000L)
            return when {
                duration.standardHours >= 1 -> {
                    val hours = duration.standardHours.toInt()
                    context.resources.getQuantityString(R.plurals.hours, hours, hours)
                }
                duration.standardMinutes >= 1 -> {
                    val minutes = duration.standardMinutes.toInt()
                    context.resources.getQuantityString(R.plurals.minutes, minutes, minutes)
                }
                else -> context.getString(R.string.less_than_a_minute)
            }
        }

        fun buildStatusItems(
            statuses: List<UserStatus>,
            currentStatusId: Long,
            context: Context,
        ): List<DecoratedItem<*>> {
            val items: MutableList<DecoratedItem<*>> = mutableListOf()

            // The header always comes first, so the list holds statuses.size + 1 items; its action
            // label is shown only when some status is current.
            items.add(
                ActionButtonItem.create(
                    R.string.status_header_title,
                    if (currentStatusId != -1L) R.string.status_header_action else null,
                ),
            )

            items.addAll(
                statuses.map { status ->
                    val statusId = status.id
                    val text = SpannableStringBuilder().apply {
                        append(status.title)
                        append(" ")
                        // A zero duration adds no phrase, yet the title still ends with the space
                        // added above.
                        if (status.duration != 0) {
                            // The span covers only the appended duration text, so the title keeps
                            // the default style.
                            append(
                                formatDuration(status.duration, context),
                                TextAppearanceSpan(context, R.style.status_duration_text),
                                0,
                            )
                        }
                    }
                    // Every row gets a divider indented 56dp; selection is set right after
                    // construction by comparing ids.
                    StatusItem(statusId, SpannedString(text), status.emoji, Decorations(divider = true, dividerLeftOffsetDp = 56))
                        .also { it.isSelected = it.id == currentStatusId }
                },
            )

            // Resets the decorations of the first item
            (items.firstOrNull() as? DecorationHolder)?.let { holder ->
                holder.decorations
                // items[0] is always the ActionButtonItem added above, so this step acts only if
                // that type implements DecorationHolder; otherwise the safe cast gives null and
                // nothing happens.
                holder.containsDecoration(
                    Decorations(),
                )
            }
            return items
        }

        fun createClickHandler(onClick: (StatusItem) -> Unit): ClickEventHook<DecoratedItem<*>> {
            return StatusClickHandler(onClick)
        }

        private class StatusClickHandler(private val onClick: (StatusItem) -> Unit) : ClickEventHook<DecoratedItem<*>>() {

            /**
             * Exact class match, as in the checkbox hook; other holders get no click handling.
             */
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                if (viewHolder.javaClass == StatusViewHolder::class.java) {
                    viewHolder.itemView
                } else {
                    null
                }

            /**
             * Non-status items sharing the adapter are ignored even if their view was bound.
             */
            override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>, item: DecoratedItem<*>) {
                if (item is StatusItem) {
                    onClick(item)
                }
            }
        }
    }
}
