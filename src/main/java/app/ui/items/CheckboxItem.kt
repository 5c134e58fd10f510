/*
 * A FastAdapter row with an optional icon, a title, a subtitle and a checkbox, plus an event hook
 * that reports the user's check changes. bindView sets the checkbox from the item while isBinding
 * is true, and the listener the hook attaches ignores changes made during that window, so only
 * user actions reach onChecked. A tap anywhere on the row flips the checkbox and reports through
 * the same listener. Changes are reported only when the hook from createCheckedHandler is
 * registered on the adapter.
 */
package app.ui.items

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.di.user.R
import app.items3.DecoratedItem
import com.google.android.material.checkbox.MaterialCheckBox
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook

/**
 * Fields are immutable, so a toggle does not change checked; a rebind restores the old state
 * unless the caller replaces the item with one holding the new value.
 */
class CheckboxItem(
    val title: String,
    val subtitle: String,
    val checked: Boolean,
    val iconRes: Int?,
) : DecoratedItem<CheckboxItem.CheckboxViewHolder>() {
    override val layoutRes = R.layout.item_checkbox
    override val type = R.id.checkbox_item

    override fun getViewHolder(v: View) = CheckboxViewHolder(v)

    class CheckboxViewHolder(view: View) : FastAdapter.ViewHolder<CheckboxItem>(view) {

        private val icon = view.findViewById<ImageView>(R.id.start_icon)
        private val title = view.findViewById<TextView>(R.id.title)
        private val subtitle = view.findViewById<TextView>(R.id.subtitle)
        val checkBox = view.findViewById<MaterialCheckBox>(R.id.checkbox)
        // Only bindView changes this, and only around the programmatic isChecked assignment.
        var isBinding = false
            private set

        override fun bindView(item: CheckboxItem, payloads: List<Any>) {
            // With no icon, the image from a recycled row is left in place but hidden by the next
            // line.
            item.iconRes?.let { icon.setImageResource(it) }
            icon.visibility = if (item.iconRes != null) View.VISIBLE else View.GONE
            // Setting isChecked fires the change listener synchronously, so the flag has to be
            // raised first and cleared after.
            isBinding = true
            checkBox.isChecked = item.checked
            isBinding = false
            title.text = item.title
            subtitle.text = item.subtitle
        }

        // Nothing is reset here because bindView overwrites every view on the next bind.
        override fun unbindView(item: CheckboxItem) {}
    }

    companion object {

        fun createCheckedHandler(
            onChecked: (CheckboxItem, Boolean) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> {
            return CheckboxClickHandler(onChecked)
        }

        class CheckboxClickHandler(
            private val onChecked: (CheckboxItem, Boolean) -> Unit,
        ) : CustomEventHook<DecoratedItem<*>>() {
            /**
             * Compares exact classes, so subclasses of CheckboxViewHolder and all other holders
             * get no listeners.
             */
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                if (viewHolder.javaClass == CheckboxViewHolder::class.java) {
                    viewHolder.itemView
                } else {
                    null
                }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder,
            ) {
                // The cast holds because onBind returns a view only for CheckboxViewHolder.
                val holder = viewHolder as CheckboxItem.CheckboxViewHolder
                holder.checkBox.setOnCheckedChangeListener(CheckboxCheckedListener(holder, onChecked))
                holder.itemView.setOnClickListener(CheckboxClickListener(holder))
            }
        }

        private class CheckboxCheckedListener(
            private val holder: CheckboxViewHolder,
            private val onChecked: (CheckboxItem, Boolean) -> Unit,
        ) :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // Changes made while binding, or with no item resolved for this holder, are not reported.
                if (holder.isBinding) return
                // Null when the holder is no longer tied to an adapter item, in which case the
                // change is dropped.
                val item = FastAdapter.getHolderAdapterItem<CheckboxItem>(holder) ?: return
                onChecked(item, isChecked)
            }
        }

        private class CheckboxClickListener(private val holder: CheckboxViewHolder) : View.OnClickListener {
            override fun onClick(view: View) {
                // Changing isChecked fires CheckboxCheckedListener, so a row tap reaches onChecked
                // just like a tap on the box.
                holder.checkBox.isChecked = !holder.checkBox.isChecked
            }
        }
    }
}
