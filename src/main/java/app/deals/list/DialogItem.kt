/*
 * Shows a dialog-like list row with a required message and an optional title, icon and two
 * optional buttons, all given as resource ids. It also supplies a hook that sends the two buttons'
 * clicks to caller callbacks. The create method builds the item and applies its bottom shadow and
 * offset. bindView shows each optional view only when its id is non-null and sets it to GONE
 * otherwise. The click hook picks DialogViewHolder instances by exact class, and attachEvent sets
 * listeners on both buttons whether or not they are visible.
 */
package app.deals.list

import adapter.ItemAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import com.google.android.material.button.MaterialButton

/**
 * Only message is required; a null in any of the other four hides the matching view on bind.
 */
class DialogItem(
    private val message: Int,
    private val title: Int?,
    private val icon: Int?,
    private val positiveText: Int?,
    private val negativeText: Int?,
) : DecoratedItem<DialogItem.DialogViewHolder>() {

    override val layoutRes = LayoutIds.dialogItem

    override val type = ItemConstants.dialogType

    override fun getViewHolder(v: View) = DialogViewHolder(v)

    class DialogViewHolder(view: View) : ItemAdapter.ViewHolder<DialogItem>(view) {

        private val titleView: TextView = view.findViewById(ItemConstants.titleId)
        private val messageView: TextView = view.findViewById(ItemConstants.messageId)
        private val iconView: ImageView = view.findViewById(ItemConstants.iconId)

        private val positiveButton: MaterialButton = view.findViewById(ItemConstants.positiveButtonId)

        private val negativeButton: MaterialButton = view.findViewById(ItemConstants.negativeButtonId)

        override fun bindView(item: DialogItem, payloads: List<Any>) {
            // The text is set only when title is non-null, but visibility is set every time. A
            // reused holder that showed a title for an earlier item therefore hides it with GONE
            // instead of showing stale text.
            item.title?.let { titleView.setText(it) }
            titleView.visibility = if (item.title != null) View.VISIBLE else View.GONE

            messageView.setText(item.message)

            item.icon?.let { iconView.setImageResource(it) }
            iconView.visibility = if (item.icon != null) View.VISIBLE else View.GONE

            // This follows the same pattern as the title: with negativeText null the old label
            // stays but the button is GONE and takes no space.
            item.negativeText?.let { negativeButton.setText(it) }
            negativeButton.visibility = if (item.negativeText != null) View.VISIBLE else View.GONE

            item.positiveText?.let { positiveButton.setText(it) }
            positiveButton.visibility = if (item.positiveText != null) View.VISIBLE else View.GONE
        }

        fun getNegativeButton(): MaterialButton = negativeButton

        fun getPositiveButton(): MaterialButton = positiveButton

        // Nothing to undo here, since the next bindView resets every view's content and
        // visibility, and the listeners belong to the hook.
        override fun unbindView(item: DialogItem) {
        }
    }

    companion object {

        /**
         * The null defaults give a message-only row. For example, create(msg) leaves the title,
         * icon and both buttons GONE.
         */
        fun create(
            message: Int,
            title: Int? = null,
            icon: Int? = null,
            positiveText: Int? = null,
            negativeText: Int? = null,
        ): DialogItem {
            val item = DialogItem(
                message = message,
                title = title,
                icon = icon,
                positiveText = positiveText,
                negativeText = negativeText,
            )
            // The shadow and offset are applied only on this path, so a DialogItem built with the
            // constructor directly does not get them.
            item.bottomShadow(true)
            item.setBottomOffset(8)
            return item
        }

        fun createClickBinding(
            onPositive: () -> Unit,
            onNegative: () -> Unit,
        ): CustomEventHook<DecoratedItem<*>> {

            // Binds clicks.
            return object : CustomEventHook<DecoratedItem<*>>() {

                /**
                 * This returns the whole row rather than a button; attachEvent reaches both
                 * buttons through the holder instead of the view it is given.
                 */
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    if (viewHolder::class.java == DialogViewHolder::class.java) {
                        return (viewHolder as DialogViewHolder).itemView
                    }
                    return null
                }

                /**
                 * Both listeners are set even when a button is GONE, and a hidden button simply
                 * cannot be clicked. Each call replaces the button's earlier listener.
                 */
                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    (viewHolder as DialogViewHolder).let {
                        it.getPositiveButton().setOnClickListener {
                            onPositive()
                        }
                        it.getNegativeButton().setOnClickListener {
                            onNegative()
                        }
                    }
                }
            }
        }
    }
}
