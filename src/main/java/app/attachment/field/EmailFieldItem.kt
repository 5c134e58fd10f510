/*
 * Defines a list item for an email address input field and the event hook that wires its clicks to
 * callbacks. The item supplies the holder, view type and email-specific resources to
 * PropertyFieldItem. Its holder sets an email keyboard and a custom end icon on each bind. The
 * companion's hook runs attachEvent on matching holders: it stores the end-icon listener, which
 * bindView then applies, and sets the action button's listener. Both listeners look up the
 * holder's current item at click time rather than capturing one.
 */
package app.attachment.field

import android.graphics.PorterDuff
import android.text.InputType
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.fields.R
import app.items3.DecoratedItem
import app.ui.getTintedDrawable
import com.google.android.material.textfield.TextInputLayout
import com.belbero.model.properties.Property
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import kotlinx.coroutines.flow.Flow

class EmailFieldItem(
    property: Property,
    actionMode: SlotKind,
    message: String? = null,
    enabled: Flow<Boolean>,
    private val endIconEnabled: Boolean = true,
) : PropertyFieldItem<EmailFieldItem.EmailHolder>(
    property = property,
    actionMode = actionMode,
    initialValue = message,
    enabled = enabled,
    iconResId = R.drawable.ic_email_field,
    hintOnResId = R.string.email_field_add,
    hintOffResId = R.string.email_field_remove,
    actionTextResId = R.string.email_field_end_icon
) {

    override fun getViewHolder(v: View): EmailHolder {
        return EmailHolder(v)
    }

    override val type: Int
        get() = R.id.email_field_item

    class EmailHolder(view: View) : PropertyFieldItem.FieldHolder<EmailFieldItem>(view) {
        /**
         * Held here because the listener is only applied to the end icon inside bindView, so it
         * must be set before a bind to take effect on it.
         */
        private var clickListener: View.OnClickListener? = null

        override fun bindView(item: EmailFieldItem, payloads: List<Any>) {
            super.bindView(item, payloads)
            // Email keyboard type
            inputField.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // The custom mode is required for the drawable and click listener below to be used for
            // the end icon.
            inputField.inputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            inputField.inputLayout.endIconDrawable =
                R.drawable.ic_open_email.getTintedDrawable(itemView.context, mode = PorterDuff.Mode.DST)
            inputField.inputLayout.setEndIconOnClickListener(clickListener)
        }

        override fun setActionEnabled(item: EmailFieldItem, enabled: Boolean) {
            // Both flags must hold: enabled true with endIconEnabled false still hides the icon.
            inputField.inputLayout.isEndIconVisible = enabled && item.endIconEnabled
        }

        fun setClickListener(listener: View.OnClickListener?) {
            clickListener = listener
        }
    }

    companion object {
        fun create(
            openEmail: (String) -> Unit,
            addNewEmail: (EmailFieldItem) -> Unit = {},
            removeEmail: (EmailFieldItem) -> Unit = {}
        ): EventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Exact class comparison, so a subclass of EmailHolder gets no events; null
                    // tells the hook to attach nothing.
                    return if (viewHolder.javaClass == EmailHolder::class.java) {
                        (viewHolder as EmailHolder).itemView
                    } else {
                        null
                    }
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    viewHolder as EmailHolder
                    // Opens the address currently in the field's text flow; does nothing if the
                    // holder has no item.
                    viewHolder.setClickListener {
                        val item = ItemAdapter.getHolderItem(viewHolder) as EmailFieldItem? ?: return@setClickListener
                        openEmail(item.textFlow.value)
                    }
                    viewHolder.actionButton.setOnClickListener {
                        val item = ItemAdapter.getHolderItem(viewHolder) as EmailFieldItem? ?: return@setOnClickListener
                        // A PRIMARY slot asks to add another email; any other slot clears its text
                        // first, so removeEmail receives an already emptied item.
                        if (item.actionMode == SlotKind.PRIMARY) {
                            addNewEmail(item)
                        } else {
                            item.clearText()
                            removeEmail(item)
                        }
                    }
                }
            }
    }
}
