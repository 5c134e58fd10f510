/*
 * Shows an inbox contact as a list row with its kind's icon and title and its display name.
 * Equality, hash and stable id all come from the wrapped contact alone, not from the decorations.
 * The companion builds an event hook that, for each ContactItemHolder, wires both the whole row
 * and its action button to one callback. Each listener holds the view holder rather than an item,
 * so a click passes whatever item the holder is bound to at that moment.
 */
package inbox.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.inbox.ItemIds
import app.inbox.ItemLayouts
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.Decorations
import app.ui.ContextUtils
import com.google.android.material.button.MaterialButton
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.belbero.model.inbox.InboxContact

class ContactItem(val inboxContact: InboxContact, override var decorations: Decorations) : DecoratedItem<ContactItem.ContactItemHolder>(),
    DecorationHolder {
    override val type: Int = ItemIds.contactItem
    override val layoutRes: Int = ItemLayouts.itemContact

    /**
     * The contact id serves as the adapter's stable id, so one contact keeps one identity across
     * list updates.
     */
    override fun generateId(): Long = inboxContact.id

    /**
     * Decorations are left out of equality, so two items for the same contact with different
     * decorations compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is ContactItem && other.inboxContact == inboxContact
    }

    /**
     * The hash also comes from the contact only, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = ContextUtils.hashOf(inboxContact)

    /**
     * The answer is whatever DecorationDiff.replaceDecorations gives for this item and the new
     * decorations.
     */
    override fun containsDecoration(
        decorations: Decorations
    ): Boolean = DecorationDiff.replaceDecorations(this, decorations)

    override fun getViewHolder(v: View): ContactItemHolder =
        ContactItemHolder(v)

    /**
     * The views are looked up once, when the holder is created, and reused on every bind.
     */
    class ContactItemHolder(view: View) : ItemAdapter.ViewHolder<ContactItem>(view) {
        private val iconView: ImageView = view.findViewById(ItemIds.icon)
        private val nameView: TextView = view.findViewById(ItemIds.name)
        private val detailView: TextView = view.findViewById(ItemIds.subtitle)
        val actionButton: MaterialButton = view.findViewById(ItemIds.actionButton)
        override fun bindView(
            item: ContactItem,
            payloads: List<Any>
        ) {
            // Both the large icon and the subtitle text come from the contact's kind, while the
            // name comes from displayName().
            iconView.setImageResource(item.inboxContact.kind.largeIconRes)
            nameView.text = item.inboxContact.displayName()
            detailView.setText(item.inboxContact.kind.titleRes)
        }

        // Nothing is cleared here because every bind sets all three views again.
        override fun unbindView(item: ContactItem) = Unit
    }

    companion object {
        /**
         * The hook is typed on DecoratedItem<*> so it can be registered on adapters that mix item
         * types.
         */
        fun createClickBinder(
            onAction: (ContactItem) -> Unit
        ): CustomEventHook<DecoratedItem<*>> = ContactItemClickBinder(onAction)

        private class ContactItemClickBinder(
            private val onAction: (ContactItem) -> Unit
        ) : CustomEventHook<DecoratedItem<*>>() {
            // The exact class is compared, so a subclass of ContactItemHolder gets no view and no
            // listeners.
            override fun onBind(
                viewHolder: RecyclerView.ViewHolder
            ): View? = if (viewHolder.javaClass == ContactItemHolder::class.java) {
                viewHolder.itemView
            } else {
                null
            }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder
            ) {
                // The cast relies on onBind having returned a view only for ContactItemHolder.
                val holder = viewHolder as ContactItemHolder
                // The row and the button get separate listeners, but both call the same onAction.
                holder.itemView.setOnClickListener(ContactItemClickListener(holder, onAction))
                holder.actionButton.setOnClickListener(ContactItemButtonClickListener(holder, onAction))
            }
        }

        private class ContactItemClickListener(
            private val holder: ContactItemHolder,
            private val onAction: (ContactItem) -> Unit
        ) : View.OnClickListener {
            override fun onClick(view: View?) {
                // The item is read at click time, so a recycled holder reports its current item; a
                // click on a holder with no item is ignored.
                val item = ItemAdapter.getHolderItem(holder) as ContactItem? ?: return
                onAction(item)
            }
        }

        /**
         * This behaves the same as the row listener but is attached to the action button.
         */
        private class ContactItemButtonClickListener(
            private val holder: ContactItemHolder,
            private val onAction: (ContactItem) -> Unit
        ) : View.OnClickListener {
            override fun onClick(view: View?) {
                val item = ItemAdapter.getHolderItem(holder) as ContactItem? ?: return
                onAction(item)
            }
        }
    }
}
