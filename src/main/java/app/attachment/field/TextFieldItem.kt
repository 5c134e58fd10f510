/*
 * Models a two-part name input as one list item, keeping first and last name, their error messages
 * and IME visibility in state flows. When a holder attaches, it binds each input view to these
 * flows in launched bindings and forwards focus-lost text to a shared channel. nameChanges turns
 * every channel event into the current pair of both names, so callers see the complete name
 * whenever either field loses focus. Errors are pushed in from outside through the two setters.
 */
package app.attachment.field

import android.view.View
import android.view.inputmethod.EditorInfo
import app.fields.R
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.inputfield.setFocusLostListener
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.binding.enabled
import co.quateto.core.ui.view.input.InputFieldView
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow

class TextFieldItem(
    val enabled: Flow<Boolean>,
    initialFirstName: String?,
    initialLastName: String?
) : DecoratedItem<TextFieldItem.TextFieldHolder>(), TextFieldState<String>, VisibilityProvider {

    private val firstName = MutableStateFlow(initialFirstName ?: "")
    /**
     * Starts empty and changes only through setFirstError; bound to the first input's error
     * message.
     */
    private val firstError = MutableStateFlow("")

    private val lastName = MutableStateFlow(initialLastName ?: "")
    private val lastError = MutableStateFlow("")

    /**
     * A rendezvous channel: trySend in the focus listeners succeeds only while a collector is
     * waiting, so with no collector the event is dropped.
     */
    override val inputChannel = Channel<String>()

    /**
     * Drives the last name input's IME action: true gives Done, false gives Next.
     */
    override val visible = MutableStateFlow(false)

    override val layoutRes: Int
        get() = R.layout.item_name_field

    override fun getViewHolder(v: View): TextFieldHolder {
        return TextFieldHolder(v)
    }

    override val type: Int
        get() = R.id.name_field_item

    val nameChanges: Flow<Pair<String, String>>
        get() = inputChannel.receiveAsFlow().map {
            firstName.value to lastName.value
        }

    class TextFieldHolder(
        itemView: View
    ) : CoroutineViewHolder<TextFieldItem>(itemView) {

        private val primaryInput = itemView.findViewById<InputFieldView>(R.id.first_name_input)
        private val secondaryInput = itemView.findViewById<InputFieldView>(R.id.last_name_input)

        override fun onItemAttached(item: TextFieldItem) {
            launchBinding(primaryInput) {
                enabled(item.enabled)
                bindText(item.firstName, true)
                bindErrorMessage(item.firstError)
                setFocusLostListener { text ->
                    item.inputChannel.trySend(text)
                }
            }
            launchBinding(secondaryInput) {
                enabled(item.enabled)
                bindText(item.lastName,  true)
                bindErrorMessage(item.lastError)

                // Only the last name input reacts to visibility, as it is the second of the pair.
                collectFlow(item.visible) {
                    item.applyImeOptions(this.view.editText, it)
                }
                setFocusLostListener { text ->
                    item.inputChannel.trySend(text)
                }
            }
        }

        override fun bindView(item: TextFieldItem, payloads: List<Any>) {
            // Set on every bind so the keyboard's Next on the first field moves focus to the last
            // name input.
            primaryInput.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
            primaryInput.editText.nextFocusForwardId = R.id.last_name_input
        }
    }

    fun setFirstError(error: String) {
        firstError.value = error
    }

    fun setLastError(error: String) {
        lastError.value = error
    }
}
