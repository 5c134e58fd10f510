/*
 * Backs a masked date input with a picker button in a list. The item keeps the text in inputValue
 * and any error in errorMessage, and the holder binds both to an InputFieldView once the item is
 * attached. Values are sent out through inputChannel in two cases: when the text field loses
 * focus, or after the user picks a date from the dialog. Typing in the field clears the error, and
 * setValue sets it. Dates are printed and parsed with the shared dd.MM.yyyy formatter, and text
 * that cannot be parsed falls back to today.
 */
package app.attachment.field

import activity.findActivity
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.binding.enabled
import app.ui4.applyMask
import app.ui4.pickDate
import co.quateto.core.ui.view.input.InputFieldView
import com.google.android.material.button.MaterialButton
import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.joda.time.LocalDate
import res.Drawables
import res.ItemTypes
import res.Layouts
import app.ui.dpToPx

class DateFieldItem(
    override val property: Property,
    date: LocalDate?,
    val enabled: Flow<Boolean>,
) : DecoratedItem<DateFieldItem.Holder>(), PropertyItem<String>, VisibilityProvider {
    @JvmField
    val inputValue = MutableStateFlow(if(date != null) formatDate(date) else "")
    @JvmField
    val errorMessage = MutableStateFlow<String?>(null)
    private val enabledState = MutableStateFlow(false)
    private val layoutId = Layouts.dateField
    private val itemType = ItemTypes.dateField
    /**
     * A rendezvous channel: each send suspends until a receiver takes the value, which is why the
     * holder sends from launched coroutines.
     */
    override val inputChannel: Channel<String> = Channel()
    override val value: String
        get() = inputValue.value
    /**
     * Visibility is read from enabledState, which starts as false.
     */
    override val visible: MutableStateFlow<Boolean>
        get() = enabledState

    /**
     * The argument is stored as the error message, not as the field text.
     */
    override fun setValue(message: String) {
        this.errorMessage.value = message
    }

    fun clearError() {
        this.errorMessage.value = null
    }

    override val layoutRes: Int
        get() {
            return layoutId
        }

    override val type: Int get() {
        return itemType
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }


    private fun formatDate(dateTime: LocalDate): String {
        return formatter.print(dateTime)
    }

    /**
     * Any parse failure, including empty or half-typed mask text, gives the current date instead
     * of throwing.
     */
    private fun parseDate(value: String): LocalDate {
        return try {
            formatter.parseDateTime(value).toLocalDate()
        } catch (ex: Throwable) {
            LocalDate()
        }
    }

    class Holder(view: View) : CoroutineViewHolder<DateFieldItem>(view) {
        private val inputField = itemView as InputFieldView
        /**
         * Inflated with no parent, so the button gets no layout params from XML; the init block
         * sets a 40dp square with small top and end margins.
         */
        private val button = LayoutInflater.from(view.context).inflate(Layouts.dateButton, null, false) as MaterialButton
        private var errorWatcher: TextWatcher? = null

        init {
            // The mask's slots of two, two and four characters line up with the formatter's day,
            // month and year digits.
            inputField.editText.applyMask("__.__.____")
            button.setIconResource(Drawables.datePickIcon)
            val params = ViewGroup.MarginLayoutParams(40.dpToPx(), 40.dpToPx())
            params.topMargin = 4.dpToPx()
            params.marginEnd = 4.dpToPx()
            button.layoutParams = params
            inputField.addEndView(button)
        }

        override fun bindView(item: DateFieldItem, payloads: List<Any>) {
            button.setOnClickListener { pickDate(item, it.context) }

            inputField.let { field ->
                field.setIcon(Drawables.inputIcon)
                field.setInputHint(item.property.name);
                field.setInputType(InputType.TYPE_CLASS_PHONE)
                // Leaving the field sends whatever inputValue holds at that moment; the send runs
                // in the holder scope because it can suspend.
                field.editText.setOnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        scope.launch {
                            item.inputChannel.send(item.inputValue.value)
                        }
                    }
                }

                // Holders are rebound to other items, so the previous watcher is removed first;
                // otherwise old watchers would keep clearing errors on items no longer shown.
                errorWatcher?.let { field.editText.removeTextChangedListener(it) }
                val watcher = ErrorClearingWatcher(item)
                errorWatcher = watcher
                field.editText.addTextChangedListener(watcher)
            }
        }

        override fun onItemAttached(item: DateFieldItem) {
            launchBinding(inputField) {

                run {
                    bindText(item.inputValue, true)
                    bindErrorMessage(item.errorMessage)
                    enabled(item.enabled)
                    // The IME action follows the visible flow: Done on the last field.
                    collectFlow(item.visible) {
                        item.applyImeOptions(inputField.editText, it)
                    }
                }
            }

            launchBinding(button) {
                enabled(item.enabled)
            }
        }

        private fun pickDate(item: DateFieldItem, context: Context) {
            val fist = context.findActivity()
            val fragmentManager = fist?.supportFragmentManager ?: return

            // Empty or unparseable text gives today through parseDate, and the picker opens at the
            // start of that day.
            var initialDate = inputField.editText.text?.let {
                item.parseDate(it.toString()).toDateTimeAtStartOfDay()
            }

            scope.launch {
                val date = fragmentManager.pickDate(initialDate).toLocalDate()

                // Setting the text also fires ErrorClearingWatcher, so picking a date clears any
                // error before the value is sent.
                inputField.editText.setText(item.formatDate(date))
                item.inputChannel.send(item.formatDate(date))
            }
        }

        /**
         * Only onTextChanged does anything: any edit, typed or set in code, clears the item's
         * error.
         */
        class ErrorClearingWatcher(
            private val item: DateFieldItem,
        ) : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int,
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                item.clearError()
            }

            override fun afterTextChanged(p0: Editable?) = Unit
        }
    }
}
