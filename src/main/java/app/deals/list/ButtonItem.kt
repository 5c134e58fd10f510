package app.deals.list

import adapter.ItemAdapter
import adapter.ItemDelegate
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import com.google.android.material.button.MaterialButton

/**
 * textRes is a string resource id set as the button text on every bind.
 */
class ButtonItem(private val textRes: Int) :
    DecoratedItem<ButtonItem.ButtonViewHolder>() {

    override fun getType() = ItemConstants.buttonType
    override fun getLayout() = LayoutIds.buttonItem

    override fun createViewHolder(v: View) = ButtonViewHolder(v)

    class ButtonViewHolder(view: View) : ItemAdapter.ViewHolder<ButtonItem>(view) {

        private val button: MaterialButton = view.findViewById(ItemConstants.buttonId)

        override fun bind(item: ButtonItem, payloads: List<Any>) {
            button.setText(item.textRes)
        }

        override fun unbind(item: ButtonItem) {}

        fun getButton(): MaterialButton = button
    }

    companion object {

        fun createBinding(onClick: () -> Unit): ItemDelegate<DecoratedItem<*>> {

            // Binds the click.
            return object : ItemDelegate<DecoratedItem<*>>() {

                override fun getClickTarget(viewHolder: RecyclerView.ViewHolder): View? {
                    // Only an exact ButtonViewHolder matches. The button itself is returned as the
                    // target.
                    if (viewHolder::class.java == ButtonViewHolder::class.java) {
                        return (viewHolder as ButtonViewHolder).getButton()
                    }
                    return null
                }

                override fun bindClick(view: View, viewHolder: RecyclerView.ViewHolder) {
                    // This cast holds only because getClickTarget returned the MaterialButton.
                    // Returning any other view would throw here.
                    val button = view as MaterialButton
                    (viewHolder as ButtonViewHolder).let {
                        button.setOnClickListener {
                            onClick()
                        }
                    }
                }
            }
        }
    }
}
