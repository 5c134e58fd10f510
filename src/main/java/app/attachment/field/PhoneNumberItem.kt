/*
 * A phone-number form field built on PropertyFieldItem. Its view holder adds hidden call and
 * WhatsApp buttons to the input's end area, and shows each one only when the field's action is
 * enabled and the item's matching flag is set. Binding forces phone input and removes the layout's
 * own end icon. The companion's create builds a click hook for the adapter that looks up the bound
 * item at click time. It passes the current text to the call or WhatsApp callback, or adds or
 * clears and removes the field, depending on its slot kind.
 */
package app.attachment.field

import android.annotation.SuppressLint
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout.END_ICON_NONE
import com.belbero.model.properties.Property
import app.ui.dpToPx
import adapter.ItemAdapter
import app.fields.R
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import kotlinx.coroutines.flow.Flow
import app.items3.DecoratedItem

/**
 * hintOverride goes to the base class as the initial value, not as a hint; the add and remove
 * hints always come from the fixed string resources.
 */
class PhoneNumberItem(
    property: Property,
    actionMode: SlotKind,
    hintOverride: String? = null,
    enabled: Flow<Boolean>,
    val whatsAppEnabled: Boolean = false,
    val callEnabled: Boolean = true,
) : PropertyFieldItem<PhoneNumberItem.PhoneNumberViewHolder>(
    property = property,
    actionMode = actionMode,
    initialValue = hintOverride,
    enabled = enabled,
    iconResId = R.drawable.ic_phone,
    hintOnResId = R.string.add_phone_number,
    hintOffResId = R.string.remove_phone_number,
    actionTextResId = R.string.phone_number_helper,
) {
    private val itemType = R.id.phone_number_item
    override val type: Int
        get() = itemType

    override fun getViewHolder(v: View) = PhoneNumberViewHolder(v)

    @SuppressLint("RestrictedApi", "PrivateResource")
    class PhoneNumberViewHolder(view: View) : FieldHolder<PhoneNumberItem>(view) {

        private val inflater = LayoutInflater.from(view.context)

        // These initializers run in declaration order, after inflater on the line above;
        // inflateIconButton reads inflater, so moving these fields above it would break
        // construction.
        val callButton = inflateIconButton(R.drawable.ic_call)
        val whatsAppButton = inflateIconButton(R.drawable.ic_whatsapp)

        init {
            inputField.addEndView(whatsAppButton)
            inputField.addEndView(callButton)
        }

        // The button is inflated against endLayout without attaching it, so it gets that parent's
        // layout params; init adds it afterwards. It starts GONE and stays hidden until
        // setActionEnabled shows it.
        private fun inflateIconButton(icon: Int): View {
            val view =
                inflater.inflate(R.layout.view_end_icon_button, inputField.endLayout, false)
            // The root of view_end_icon_button must be a CheckableImageButton, or this cast
            // throws.
            val button = (view as CheckableImageButton).apply {
                setImageResource(icon)
            }
            ((button.layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginEnd = button.context.resources.let {
                    dpToPx(12, it)
                }
            }.also {
                button.layoutParams = it
            })
            button.minimumWidth = 24.dpToPx()

            view.visibility = View.GONE

            return view
        }

        override fun bindView(
            item: PhoneNumberItem,
            payloads: List<Any>
        ) {
            super.bindView(item, payloads)

            // These run after super so they win over any input type or end icon the base binding
            // sets.
            inputField.setInputType(InputType.TYPE_CLASS_PHONE)

            inputField.inputLayout.endIconMode = END_ICON_NONE
        }

        override fun setActionEnabled(
            item: PhoneNumberItem,
            enabled: Boolean
        ) {
            // With the defaults (callEnabled true, whatsAppEnabled false) and enabled true, only
            // the call button shows; with enabled false, both are hidden.
            callButton.visibility = if (enabled && item.callEnabled) View.VISIBLE else View.GONE

            whatsAppButton.visibility = if (enabled && item.whatsAppEnabled) View.VISIBLE else View.GONE
        }
    }

    companion object {
        // Click hooks for the call, WhatsApp and add/remove buttons of a phone number field.
        fun create(
            call: (String) -> Unit,
            openWhatsapp: (String) -> Unit,
            addNewPhone: (PhoneNumberItem) -> Unit = {},
            removePhone: (PhoneNumberItem) -> Unit = {},
        ) : EventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The exact class check rejects subclasses of PhoneNumberViewHolder as well as
                    // other holders; returning null attaches nothing to them.
                    val holder = viewHolder.takeIf { it.javaClass == PhoneNumberViewHolder::class.java } as? PhoneNumberViewHolder ?: return null

                    return holder.itemView
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    // This cast holds because only holders accepted by onBind reach this point.
                    val holder = viewHolder as PhoneNumberViewHolder

                    holder.callButton.setOnClickListener {
                        // The item is fetched on each click, not captured at bind time, so a
                        // recycled holder acts on its current item; if none is bound, the click
                        // does nothing.
                        val item = ItemAdapter.getHolderItem(holder) as PhoneNumberItem? ?: return@setOnClickListener

                        call(item.textFlow.value)
                    }

                    holder.whatsAppButton.setOnClickListener {
                        val item = ItemAdapter.getHolderItem(holder) as PhoneNumberItem? ?: return@setOnClickListener

                        openWhatsapp(item.textFlow.value)
                    }

                    holder.actionButton.setOnClickListener {
                        val item = ItemAdapter.getHolderItem(holder) as PhoneNumberItem? ?: return@setOnClickListener

                        // A PRIMARY slot adds a new phone. Any other slot clears its text first,
                        // so removePhone receives an already emptied item.
                        if (item.actionMode == SlotKind.PRIMARY) {
                            addNewPhone(item)
                        } else {
                            item.clearText()
                            removePhone(item)
                        }
                    }
                }
            }
        }
    }
}
