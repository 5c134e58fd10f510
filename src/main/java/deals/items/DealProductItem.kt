/*
 * Shows a deal's product rows in a FastAdapter list, each holding its editable amount in a state
 * flow. The holder keeps a link to its item only while bound. The event hook, attached per holder,
 * writes typed amounts back into that item and reports edits and removals through callbacks.
 */
package deals.items

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import app.products.R
import app.ui.hashCodeOf
import app.ui.longHashCodeOf
import co.quateto.core.model.products.formatPrice
import com.belbero.model.product.DealProduct
import com.belbero.model.product.Product
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One product or service of a deal with its amount. The amount can be edited only while the deal
 * allows it; [error] marks the amount the server refused.
 */
class DealProductItem(
    @JvmField val product: Product,
    amount: Double,
    val allowAmountChange: Boolean
) : DecoratedItem<DealProductItem.Holder>() {

    /**
     * Mutable so a typed amount outlives rebinding; equals reads its current value, so an edited
     * item stops equaling an unedited copy.
     */
    val amount = MutableStateFlow(amount)
    val error = MutableStateFlow(false)

    override val layoutRes: Int get() = R.layout.item_deal_product

    override val type: Int get() = R.id.deal_product_item

    override fun equals(other: Any?) = other === this ||
            (other is DealProductItem && product == other.product && amount.value == other.amount.value)

    /**
     * Hashes the product only, which still agrees with equals because equal items share a product.
     */
    override fun hashCode() = hashCodeOf(product)

    /**
     * The id comes from the product id alone, so a row keeps its identity when its amount changes.
     */
    override fun generateId() = longHashCodeOf(product.id)

    override fun getViewHolder(v: View) = Holder(v)

    class Holder(view: View) : FastAdapter.ViewHolder<DealProductItem>(view) {
        private val nameView: TextView = view.findViewById(R.id.name)
        private val descriptionView: TextView = view.findViewById(R.id.description)
        val amountView: EditText = view.findViewById(R.id.amount)
        val removeView: View = view.findViewById(R.id.remove)
        var item: DealProductItem? = null

        override fun bindView(item: DealProductItem, payloads: List<Any>) {
            // Cleared first so the text watcher, which ignores edits while item is null, does not
            // take the setText below as a user edit.
            this.item = null
            nameView.text = item.product.name
            descriptionView.text = item.product.formatPrice(descriptionView.context)
            amountView.setText(formatAmount(item.amount.value))
            amountView.isEnabled = item.allowAmountChange
            removeView.visibility = if (item.allowAmountChange) View.VISIBLE else View.GONE
            this.item = item
        }

        override fun unbindView(item: DealProductItem) {
            this.item = null
        }
    }

    companion object {
        /**
         * Whole numbers print without a fraction: 3.0 shows as 3, while 2.5 stays 2.5.
         */
        private fun formatAmount(amount: Double) =
            if (amount % 1.0 == 0.0) amount.toLong().toString() else amount.toString()

        /** One item per deal product, in the server's order. */
        fun create(products: List<DealProduct>, allowAmountChange: Boolean, context: Context): List<DecoratedItem<*>> =
            products.map { DealProductItem(it.product, it.amount, allowAmountChange).apply { setDivider(true) } }

        /**
         * A typed amount is kept in the item and reported through [onProductAmountsChanged]; the
         * remove button reports its item through [onProductRemove].
         */
        fun eventHook(
            onProductAmountsChanged: () -> Unit,
            onProductRemove: (DealProductItem) -> Unit
        ) = object : CustomEventHook<DecoratedItem<*>>() {
            // Only product holders get the hook; other item types return null here.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                (viewHolder as? Holder)?.itemView

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                val holder = viewHolder as Holder
                holder.amountView.doAfterTextChanged { text ->
                    val item = holder.item ?: return@doAfterTextChanged
                    // A comma counts as the decimal separator, so "1,5" becomes 1.5; text that
                    // does not parse, such as an empty field, leaves the amount as it was.
                    val amount = text?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: return@doAfterTextChanged
                    // Skips unchanged values, so retyping the same number does not fire the
                    // callback.
                    if (amount == item.amount.value) return@doAfterTextChanged
                    item.amount.value = amount
                    onProductAmountsChanged()
                }
                // Reads the item at click time, so a recycled holder reports whatever item it is
                // bound to.
                holder.removeView.setOnClickListener { holder.item?.let(onProductRemove) }
            }
        }
    }
}
