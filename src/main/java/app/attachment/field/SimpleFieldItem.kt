/*
 * Provides an editable text field row in a FastAdapter list, bound to a Property, with its text
 * and error message held in MutableStateFlows on the item. When a holder attaches, it binds those
 * flows to the input view. On focus loss it validates the text: valid text is sent through
 * inputChannel, and invalid text sets the error message. Any typing clears the error. bindView
 * chooses the keyboard input type and multiline layout from the property's field type, while the
 * visible flow drives applyImeOptions.
 */
package app.attachment.field

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.inputfield.setFocusLostListener
import app.parcel.DecimalInputFilter
import app.ui.binding.enabled
import app.ui4.hideKeyboard
import co.quateto.core.ui.view.input.InputFieldView
import com.belbero.model.properties.DataType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import fields.R
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SimpleFieldItem(
    override val property: Property,
    initialText: String? = null,
    val enabled: Flow<Boolean>,
    val icon: Int = R.drawable.ic_field,
    val minLines: Int = 1,
    val validator: ((String) -> Boolean)? = null,
    val validationErrorRes: Int = R.string.field_validation_error
) : DecoratedItem<SimpleFieldItem.SimpleHolder>(), PropertyItem<String>, VisibilityProvider {

    /**
     * A null initial text becomes "", so value never returns null.
     */
    val text = MutableStateFlow(initialText ?: "")
    val error = MutableStateFlow<String?>(null)

    class SimpleHolder(
        itemView: View
    ) : CoroutineViewHolder<SimpleFieldItem>(itemView), FocusClearable {

        private val inputView = itemView as InputFieldView

        // Kept so that a reattached holder removes its previous watcher before adding a new one;
        // without this, each attach would stack another watcher on the same EditText.
        private var textWatcher: TextWatcher? = null

        override fun clearFocus() {
            inputView.editText.hideKeyboard()
        }

        override fun onItemAttached(item: SimpleFieldItem) {
            item.run {
                launchBinding(inputView) {
                    bindText(text, true)
                    bindErrorMessage(error)
                    enabled(enabled)

                    setFocusLostListener { value ->
                        val validator = item.validator
                        if (validator == null || validator(value)) {
                            // send on a default Channel() suspends until a receiver takes the
                            // value, so it runs in binderScope rather than blocking the listener.
                            this.binderScope.launch {
                                inputChannel.send(value)
                            }
                        } else {
                            // This sets the error message, not the field's text, using the item's
                            // validationErrorRes.
                            item.setValue(
                                inputView.context.getString(
                                    item.validationErrorRes
                                )
                            )
                        }
                    }

                    collectFlow(item.visible) { visible ->
                        item.updateInput(inputView.editText, visible)
                    }
                }
            }

            textWatcher?.let { inputView.editText.removeTextChangedListener(it) }
            textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    item.clearError()
                }

                override fun afterTextChanged(s: Editable) = Unit
            }.also { inputView.editText.addTextChangedListener(it) }

            // A PRICE field gets exactly one filter, DecimalInputFilter, which replaces any
            // others. Every other field type strips that filter, because a recycled holder may
            // previously have shown a price field.
            if (item.property.field == PropertyType.PRICE) {
                inputView.editText.filters = arrayOf(DecimalInputFilter())
            } else {
                inputView.editText.filters =
                    inputView.editText.filters.filterNot { it is DecimalInputFilter }.toTypedArray()
            }
        }

        override fun bindView(item: SimpleFieldItem, payloads: List<Any>) {
            // Maps the field type to InputType bits. Some branches return only flags without a
            // class, and those are completed below.
            val type = when (item.property.field) {
                PropertyType.FULL_NAME -> {
                    InputType.TYPE_TEXT_FLAG_CAP_WORDS
                }

                PropertyType.COST,
                PropertyType.INN -> {
                    InputType.TYPE_CLASS_NUMBER
                }

                PropertyType.PRICE -> {
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                }

                PropertyType.ADDITIONAL,
                PropertyType.ADDRESS -> {
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                }

                PropertyType.CUSTOM -> {
                    if (item.property.dataType == DataType.NUMBER)
                        InputType.TYPE_CLASS_NUMBER else
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                }

                else -> {
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                }
            }

            inputView.setInputHint(item.property.name)
            inputView.setIcon(item.icon)
            // Flags such as CAP_WORDS carry no class bits, so TYPE_CLASS_TEXT is OR-ed in. For
            // example, FULL_NAME gives CAP_WORDS with a class of 0, which becomes
            // CAP_WORDS|CLASS_TEXT. PRICE already has CLASS_NUMBER and is passed through
            // unchanged.
            inputView.setInputType(if (type and InputType.TYPE_MASK_CLASS == 0) type or InputType.TYPE_CLASS_TEXT else type)

            // Only ADDITIONAL and ADDRESS carry MULTI_LINE. Those fields drop the enter action,
            // wrap text, honour minLines and align to the top.
            if (type and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0) {
                inputView.editText.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
                inputView.editText.isSingleLine = false
                inputView.editText.minLines = item.minLines
                inputView.editText.gravity = Gravity.TOP
            }
        }
    }

    override val type = R.id.simpleFieldItem
    override val layoutRes = R.layout.item_simple_field

    override val inputChannel: Channel<String> = Channel()

    override fun getViewHolder(v: View) = SimpleHolder(v)

    override val value: String
        get() = text.value

    /**
     * The message goes to the error flow, which bindErrorMessage displays under the input.
     */
    override fun setValue(message: String) {
        error.value = message
    }

    /**
     * Called from the holder's text watcher on every text change.
     */
    fun clearError() {
        error.value = null
    }

    /**
     * Starts false, and each change is pushed to updateInput by the attached holder.
     */
    override val visible: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * The current EditText and visibility flag are passed on to applyImeOptions.
     */
    fun updateInput(editText: EditText, visible: Boolean) {
        applyImeOptions(editText, visible)
    }
}
