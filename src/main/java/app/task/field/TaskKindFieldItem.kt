/*
 * Shows a task-kind property as an item that pairs a chip selector for the kind with a free-text
 * input, each backed by its own state flow. bindView copies the kind into the checked chip and
 * writes chip changes back to it. onItemAttached binds the text, the error message and the enabled
 * state. setValue feeds the error text, and getDescription builds a label from the content or,
 * when that is blank, from the kind.
 */
package app.task.field

import android.content.Context
import android.view.MotionEvent
import android.view.View
import app.attachment.field.PropertyItem
import app.attachment.field.Recyclable
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.task.R
import app.ui.binding.enabled
import app.ui.binding.visibility
import app.ui4.showKeyboard
import co.quateto.core.model.TaskKind
import co.quateto.core.ui.view.input.InputFieldView
import com.google.android.material.chip.ChipGroup
import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class TaskKindFieldItem(
    override val property: Property,
    val enabled: Flow<Boolean>,
    initialKind: TaskKind,
    initialContent: String,
) : DecoratedItem<TaskKindFieldItem.TaskKindHolder>(),
    PropertyItem<String> {

    val kind = MutableStateFlow(initialKind)
    val content = MutableStateFlow(initialContent)
    /**
     * Null means no error; setValue fills this in and bindErrorMessage displays it.
     */
    val message = MutableStateFlow<String?>(null)

    override val layoutRes: Int
        get() = R.layout.item_task_kind

    override val type: Int
        get() = R.id.item_task_kind

    override fun getViewHolder(v: View): TaskKindHolder {
        return TaskKindHolder(v)
    }

    override val inputChannel = Channel<String>()

    override fun setValue(message: String) {
        this.message.value = message
    }

    /**
     * Text that is empty or only whitespace becomes null through ifBlank, so a blank content such
     * as "  " with kind EMAIL yields the email string.
     */
    fun getDescription(context: Context): String {
        return content.value.ifBlank { null } ?: context.getString(
            when (kind.value) {
                TaskKind.CALL -> R.string.call
                TaskKind.EMAIL -> R.string.email
                TaskKind.EVENT -> R.string.event
                TaskKind.REMINDER -> R.string.reminder
                TaskKind.MEETING -> R.string.meeting
            }
        )
    }

    class TaskKindHolder(view: View) : CoroutineViewHolder<TaskKindFieldItem>(view), Recyclable {

        private val inputField = view.findViewById<InputFieldView>(R.id.inputField)
        private val chipGroup = view.findViewById<ChipGroup>(R.id.kindChips)

        init {
            // Registered once per holder rather than per bind, because it refers to no item.
            inputField.editText.setOnTouchListener { v: View, event: MotionEvent ->
                consumeTouch(v, event)
            }
        }

        // Keeps the parent from taking over touch gestures inside the text field.
        private fun consumeTouch(v: View, event: MotionEvent) =
            run {
                v.parent.requestDisallowInterceptTouchEvent(true)
                // Returning false leaves the event unconsumed, so the edit text still scrolls and
                // places the cursor.
                false
            }

        override fun bindView(item: TaskKindFieldItem, payloads: List<Any>) {
            // The old listener is removed before check, so the programmatic selection neither
            // writes back into the new item nor triggers a listener tied to an item this recycled
            // view showed earlier.
            chipGroup.setOnCheckedChangeListener(null)
            chipGroup.check(
                when (item.kind.value) {
                    TaskKind.CALL -> R.id.kindCall
                    TaskKind.EMAIL -> R.id.kindEmail
                    TaskKind.EVENT -> R.id.kindEvent
                    TaskKind.REMINDER -> R.id.kindReminder
                    TaskKind.MEETING -> R.id.kindMeeting
                }
            )
            // A new listener is set on every bind so that chip taps update the item now bound.
            chipGroup.setOnCheckedChangeListener { chipGroup, idRes ->
                item.kind.value = when (idRes) {
                    R.id.kindCall -> TaskKind.CALL
                    R.id.kindEmail -> TaskKind.EMAIL
                    R.id.kindEvent -> TaskKind.EVENT
                    R.id.kindReminder -> TaskKind.REMINDER
                    R.id.kindMeeting -> TaskKind.MEETING
                    else -> TaskKind.CALL
                }
            }
        }

        override fun onItemAttached(item: TaskKindFieldItem) {
            launchBinding(inputField) {
                bindText(item.content, true)
                bindErrorMessage(item.message)
                enabled(item.enabled)
            }
            launchBinding(chipGroup) {
                // The chip group's visibility follows the same enabled flow that enables the input
                // field.
                visibility(item.enabled)
            }
        }

        override fun recycle() {
            inputField.editText.showKeyboard(toggle = true, delay = 250)
        }
    }
}
