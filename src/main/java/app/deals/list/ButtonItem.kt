/*
 * Shows one MaterialButton in a list row, labelled from a string resource, and supplies an event
 * hook that connects that button to a caller's callback. The holder finds the button once when it
 * is created and sets its text on each bind. In createBinding, onBind picks out only
 * ButtonViewHolder instances and returns their button, and attachEvent then receives that button
 * and sets its click listener.
 */
package app.deals.list

import adapter.ItemAdapter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import com.google.android.material.button.MaterialButton
import com.mikepenz.fastadapter.listeners.CustomEventHook

/**
 * textRes is passed to setText(Int), so it must be a string resource id, not literal text.
 */
class ButtonItem(private val textRes: Int) :
    DecoratedItem<ButtonItem.ButtonViewHolder>() {

    override val type get() = ItemConstants.buttonType
    override val layoutRes get() = LayoutIds.buttonItem

    override fun getViewHolder(v: View) = ButtonViewHolder(v)

    class ButtonViewHolder(view: View) : ItemAdapter.ViewHolder<ButtonItem>(view) {

        private val button: MaterialButton = view.findViewById(ItemConstants.buttonId)

        override fun bindView(item: ButtonItem, payloads: List<Any>) {
            button.setText(item.textRes)
        }

        // Nothing to undo here, because bindView only sets text and the click listener comes from
        // the hook.
        override fun unbindView(item: ButtonItem) {}

        fun getButton(): MaterialButton = button
    }

    companion object {

        fun createBinding(onClick: () -> Unit): CustomEventHook<DecoratedItem<*>> {

            // Binds the click.
            return object : CustomEventHook<DecoratedItem<*>>() {

                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The check compares exact classes, so a subclass of ButtonViewHolder gets
                    // null and no listener.
                    if (viewHolder::class.java == ButtonViewHolder::class.java) {
                        return (viewHolder as ButtonViewHolder).getButton()
                    }
                    return null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    // This cast holds only because onBind returned the MaterialButton.
                    // Returning any other view would throw here.
                    val button = view as MaterialButton
                    (viewHolder as ButtonViewHolder).let {
                        // setOnClickListener replaces any earlier listener, so binding the same
                        // button again does not stack callbacks.
                        button.setOnClickListener {
                            onClick()
                        }
                    }
                }
            }
        }
    }
}
