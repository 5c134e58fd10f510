/*
 * A list row made of a single MaterialButton whose label comes from a string resource and whose
 * enabled state follows a StateFlow. ButtonHolder sets the label in bindView. Once the holder is
 * attached, it launches a binding that pushes each enabled value to the button. Clicks reach
 * callers through the event hook built by createClickHook.
 */
package app.feed.item

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.res.R
import app.ui.binding.enabled
import com.google.android.material.button.MaterialButton
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import kotlinx.coroutines.flow.MutableStateFlow

class ButtonItem(val labelRes: Int) : DecoratedItem<ButtonItem.ButtonHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_button

    override val type: Int
        get() = R.id.buttonItem

    /**
     * The label resource doubles as the stable id, so two buttons with the same label share an id.
     */
    override fun generateId() = labelRes.toLong()

    override fun getViewHolder(v: View) = ButtonHolder(v)

    val enabled =
        MutableStateFlow(true)

    class ButtonHolder(view: View) : CoroutineViewHolder<ButtonItem>(view) {

        // The layout root itself is the button, and the cast fails if the root of item_button is
        // any other view.
        val button = itemView as MaterialButton

        override fun onItemAttached(item: ButtonItem) {
            launchBinding(button) {
                enabled(item.enabled)
            }
        }

        override fun bindView(item: ButtonItem, payloads: List<Any>) {
            button.setText(item.labelRes)
        }
    }

    companion object {

        fun createClickHook(
            onClick: Context.(ButtonItem) -> Unit
        ): EventHook<DecoratedItem<*>> {
            return object : ClickEventHook<DecoratedItem<*>>() {

                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Returning null for other holders means no click listener is attached to
                    // their views.
                    return (viewHolder as? ButtonHolder)?.button
                }

                override fun onClick(
                    v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // The receiver context is the clicked view's context, so the callback runs
                    // with the screen's context.
                    onClick.invoke(v.context, item as ButtonItem)
                }
            }
        }
    }
}
