/*
 * Shows a due-date property as a list item whose text follows a shared date state flow. When the
 * holder is attached, it binds the formatted date, the click handler and the enabled state. A
 * click opens a date-time picker, stores the picked value in the flow and then sends it through
 * the input channel.
 */
package app.task.field

import activity.findActivity
import android.content.Context
import android.view.View
import app.attachment.field.PropertyItem
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.task.R
import app.ui.DateFormatter
import app.ui.binding.enabled
import app.ui4.pickDateTime
import co.quateto.core.ui.view.OutlineTextView
import co.quateto.core.ui.view.text
import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.joda.time.DateTime

class DueDateFieldItem(
    override val property: Property,
    val enabled: Flow<Boolean>,
    time: DateTime?,
) : DecoratedItem<DueDateFieldItem.DueDateHolder>(), PropertyItem<DateTime> {

    /**
     * Null means no due date is set; the holder then shows the "not set" string instead of a
     * formatted date.
     */
    val date = MutableStateFlow(time)
    /**
     * A Channel created with no capacity argument is a rendezvous channel, so the send in
     * onDateClick suspends until a reader receives the date.
     */
    private val dueDateChannel = Channel<DateTime>()

    override val layoutRes: Int
        get() = R.layout.item_due_date

    override val type: Int
        get() = R.id.item_due_date

    override val inputChannel: Channel<DateTime>
        get() = dueDateChannel

    override fun getViewHolder(v: View) =
        DueDateHolder(v)

    // This field shows no error message.
    override fun setValue(message: String) {
    }

    class DueDateHolder(view: View) : CoroutineViewHolder<DueDateFieldItem>(view) {

        private val dateView = view as OutlineTextView

        override fun bindView(item: DueDateFieldItem, payloads: List<Any>) {
        }

        override fun onItemAttached(item: DueDateFieldItem) {
            launchBinding(dateView) {
                text(
                    item.date.map { time ->
                        time?.let { time -> DateFormatter.formatFull(time) } ?: view.context.getString(R.string.task_due_at_not_set)
                    }
                )
                view.setOnClickListener {
                    onDateClick(item, view.context)
                }
                enabled(item.enabled)
            }
        }

        private fun onDateClick(item: DueDateFieldItem, context: Context) {
            // If the context has no enclosing activity, the click does nothing.
            context.findActivity()?.supportFragmentManager?.let { fm ->
                scope.launch {
                    // The picker opens on the current value, which may be null.
                    val time = fm.pickDateTime(item.date.value)
                    // Writing the flow first makes the mapped text binding redraw the label before
                    // the channel send, which may suspend.
                    item.date.value = time
                    item.inputChannel.send(time)
                }
            }
        }
    }
}
