/*
 * An abstract list row with a title and an action button. Subclasses supply the button's label and
 * may override the title resource, the title text or whether the button shows. ActionHolder looks
 * up both views once and copies these subclass values into them on each bind.
 */
package app.feed.item

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import app.items3.DecoratedItem
import app.res.R
import com.mikepenz.fastadapter.FastAdapter

abstract class ActionItem : DecoratedItem<ActionItem.ActionHolder>() {

    override val layoutRes
        get() = R.layout.item_action

    override fun getViewHolder(v: View) = ActionHolder(v)

    protected abstract val actionText: Int

    protected open val titleRes: Int
        get() = 0

    /**
     * A titleRes of 0 means there is no resource, so the title is empty unless a subclass
     * overrides this method.
     */
    protected open fun title(context: Context): CharSequence =
        if (titleRes != 0) context.getString(titleRes) else ""

    protected open val isActionVisible: Boolean
        get() = true

    class ActionHolder(view: View) : FastAdapter.ViewHolder<ActionItem>(view) {

        val action =
            view.findViewById<Button>(R.id.action)

        val title =
            view.findViewById<TextView>(R.id.title)

        override fun bindView(item: ActionItem, payloads: List<Any>) {
            title.text = item.title(title.context)

            action.setText(item.actionText)
            // Recycled holders are reset on every bind because visibility is set in both
            // directions.
            action.isVisible = item.isActionVisible
        }

        override fun unbindView(item: ActionItem) {
        }
    }

    companion object
}
