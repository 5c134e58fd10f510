package app.form

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.items3.DecoratedItem
import com.google.android.material.button.MaterialButton
import com.mikepenz.fastadapter.listeners.CustomEventHook

/**
 * The button row that submits a form; [labelRes] is its text.
 */
class SubmitButtonItem(private val labelRes: Int) : DecoratedItem<SubmitButtonItem.SubmitButtonHolder>() {

    override val type: Int
        get() = R.id.submit_button_item

    override val layoutRes: Int
        get() = R.layout.item_submit_button

    /**
     * The label doubles as the id, so two submit buttons with the same label share one.
     */
    override fun generateId() = labelRes.toLong()

    override fun getViewHolder(v: View) = SubmitButtonHolder(v)

    class SubmitButtonHolder(view: View) : ItemAdapter.ViewHolder<SubmitButtonItem>(view) {

        val button = itemView as MaterialButton

        override fun bindView(item: SubmitButtonItem, payloads: List<Any>) {
            button.setText(item.labelRes)
        }

        override fun unbindView(item: SubmitButtonItem) {}
    }

    companion object {

        /**
         * Calls [onClick] with the tapped button and its item.
         */
        fun create(onClick: (View, SubmitButtonItem) -> Unit): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {

                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    return (viewHolder as? SubmitButtonHolder)?.button
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    view.setOnClickListener {
                        // When the holder has no item, the click is dropped.
                        val item = ItemAdapter.getHolderItem(viewHolder) as SubmitButtonItem? ?: return@setOnClickListener
                        onClick(it, item)
                    }
                }
            }
        }
    }
}
