/*
 * Models one editable property as a list item: text, error message and focus live in state flows,
 * and submitted text goes out through inputChannel. FieldHolder binds that state to an
 * InputFieldView and an action button. bindView applies static setup chosen by actionMode (icon,
 * hint, button look), then calls onItemAttached, which launches the flow bindings. Typing clears
 * the message, and the action is enabled only while the text is non-blank and no message is shown;
 * subclasses decide what enabling does through setActionEnabled.
 */
package app.attachment.field

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.ContextUtils
import app.ui.binding.enabled
import app.ui.binding.visibility
import app.ui4.setTextColorRes
import co.quateto.core.ui.view.input.InputFieldView
import com.google.android.material.button.MaterialButton
import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

abstract class PropertyFieldItem<Holder : RecyclerView.ViewHolder>(
    override val property: Property,
    val actionMode: SlotKind,
    initialValue: String?,
    private val enabled: Flow<Boolean>,
    @param:DrawableRes private val iconResId: Int,
    @param:StringRes private val hintOnResId: Int,
    @param:StringRes private val hintOffResId: Int,
    @param:StringRes private val actionTextResId: Int
) : DecoratedItem<Holder>(), PropertyItem<String>, VisibilityProvider {

    override val layoutRes: Int = R.layout.h

    @JvmField
    val textFlow = MutableStateFlow(initialValue.orEmpty())

    @JvmField
    val messageFlow = MutableStateFlow("")

    /**
     * Unbuffered channel: it carries the text when the field loses focus and the empty string when
     * clearText runs.
     */
    override val inputChannel = Channel<String>()

    private val focusedFlow = MutableStateFlow(false)
    /**
     * Visibility is backed by focus state: writing visible (true on the last field) sets the edit
     * text's IME action through applyImeOptions.
     */
    override val visible: MutableStateFlow<Boolean>
        get() = focusedFlow

    override val value: String
        get() = textFlow.value

    /**
     * The argument is an error message for the field, not a new text value; it shows until the
     * text next changes.
     */
    override fun setValue(message: String) {
        messageFlow.value = message
    }

    val enabledFlow: Flow<Boolean>
        get() = enabled

    // The action button is only shown while enabled and an action is configured
    private val actionEnabledFlow: Flow<Boolean> = enabled.map { enabled ->
        enabled && actionMode != SlotKind.NONE
    }

    fun clearText() {
        textFlow.value = ""
        // On a rendezvous channel, trySend delivers only if a receiver is already waiting;
        // otherwise this empty value is dropped, while the cleared textFlow stays.
        inputChannel.trySend("")
    }

    abstract class FieldHolder<Item : PropertyFieldItem<*>>(view: View) :
        CoroutineViewHolder<Item>(view) {

        val inputField = view.findViewById<InputFieldView>(R.id.u)

        val actionButton = view.findViewById<MaterialButton>(R.id.a)

        override fun onItemAttached(item: Item) {
            // bind input field
            launchBinding(inputField) {
                bindText(item.textFlow, true)
                bindErrorMessage(item.messageFlow)
                enabled(item.enabledFlow)

                // Any text change wipes the message set through setValue, so an error lasts only
                // until the user edits.
                collectFlow(item.textFlow) {
                    item.messageFlow.value = ""
                }
                // For example, text "abc" with message "" gives true, while text "  " or a
                // non-empty message gives false.
                collectFlow(
                    combine(item.textFlow, item.messageFlow) { text, message ->
                        text.isNotBlank() && message.isBlank()
                    }
                ) { isActionEnabled ->
                    setActionEnabled(item, isActionEnabled)
                }
                // The combine above does not observe enabledFlow, so a change in enabled state
                // re-applies the action state from the current text and message.
                collectFlow(item.enabledFlow) {
                    val isActionEnabled = item.textFlow.value.isNotBlank() &&
                            item.messageFlow.value.isBlank()
                    setActionEnabled(item, isActionEnabled)
                }
                collectFlow(item.visible) { isFocused ->
                    item.applyImeOptions((view as InputFieldView).editText, isFocused)
                }
            }

            // bind action button
            launchBinding(actionButton) {
                visibility(item.actionEnabledFlow)
            }
        }

        override fun bindView(item: Item, payloads: List<Any>) {
            // Any mode other than PRIMARY and NONE counts as a secondary action for the hint,
            // colours, icon and label below.
            val isPrimaryAction = item.actionMode == SlotKind.PRIMARY

            inputField.setIcon(item.iconResId)
            inputField.setInputHint(
                when {
                    // A secondary action gets hintOffResId; PRIMARY and NONE both fall through to
                    // hintOnResId.
                    !isPrimaryAction && item.actionMode != SlotKind.NONE ->
                        item.hintOffResId
                    else -> item.hintOnResId
                }
            )

            // Submit the current text once the field loses focus
            inputField.editText.setOnFocusChangeListener { _, hasFocus ->
                when {
                    hasFocus -> {
                    }
                    else -> scope.launch {
                        // send suspends until a receiver takes the value, so it runs in the
                        // holder's scope rather than in the listener.
                        item.inputChannel.send(item.textFlow.value)
                    }
                }
            }

            actionButton.visibility = when (item.actionMode) {
                SlotKind.NONE -> View.GONE
                else -> View.VISIBLE
            }
            // This reads the visibility set just above, so the styling runs only for modes other
            // than NONE.
            if (actionButton.visibility == View.VISIBLE) {
                val textColor = when {
                    isPrimaryAction -> R.color.b
                    else -> R.color.d
                }
                actionButton.setTextColorRes(textColor)
                actionButton.iconTint = ContextUtils.getColorStateList(
                    textColor,
                    actionButton.context
                )
                actionButton.setIconResource(
                    when {
                        isPrimaryAction -> R.drawable.c
                        else -> R.drawable.g
                    }
                )
                actionButton.setText(
                    when {
                        // Only the primary action uses the item's own label; the secondary action
                        // always shows the fixed string.
                        isPrimaryAction -> item.actionTextResId
                        else -> R.string.i
                    }
                )
            }

            // Runs after the static setup so the flow bindings start on a view that already has
            // its icon, hint and button configured.
            onItemAttached(item)
        }

        /**
         * Called with the enabled state worked out from text and message, both on text or message
         * changes and on enabled-state changes.
         */
        protected abstract fun setActionEnabled(item: Item, enabled: Boolean)
    }
}
