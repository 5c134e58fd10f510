/*
 * Renders a product as a list row and assembles the product list for a FastAdapter.
 * buildGroupedItems groups products by the title-cased first letter of the name and puts a
 * HeaderItem before each group. It also changes the decoration of each group's last row and of the
 * final row. attachClickHooks sends both a tap on the additional view and a long press on a row to
 * one callback. The showAdditional flag, set from addLink, decides whether bindView shows the
 * additional view and whether either hook calls the callback.
 */
package app.productlist

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.item.HeaderItem
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.products.R
import app.ui.hashCodeOf
import app.ui.longHashCodeOf
import co.quateto.core.model.products.formatPrice
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.LongClickEventHook
import com.belbero.model.product.Product

class ProductItem(
    @JvmField val product: Product,
    @JvmField val showAdditional: Boolean
) : DecoratedItem<ProductItem.ProductViewHolder>() {
    override fun equals(other: Any?): Boolean {
        // Equality needs the same product and hasSameContent, while hashCode uses the product
        // alone, so equal items always share a hash.
        return other === this ||
                (other is ProductItem &&
                        product == other.product &&
                        hasSameContent(other))
    }

    override val layoutRes: Int get() = R.layout.item_product

    override val type: Int get() = R.id.product_item

    override fun hashCode() = hashCodeOf(product)

    /**
     * The stable id comes only from product.id, so two items for the same product get the same id.
     */
    override fun generateId() = longHashCodeOf(product.id)

    override fun getViewHolder(v: View) = ProductViewHolder(v)

    class ProductViewHolder(view: View): CoroutineViewHolder<ProductItem>(view) {
        private val nameView: TextView = view.findViewById(R.id.name)
        private val descriptionView: TextView = view.findViewById(R.id.description)
        val additionalView: TextView = view.findViewById(R.id.additional)

        override fun bindView(item: ProductItem, payloads: List<Any>) {
            nameView.text = item.product.name
            descriptionView.text = item.product.formatPrice(descriptionView.context)
            // The additional view is hidden when showAdditional is false. The tap hook also checks
            // showAdditional, so the callback never fires for such rows.
            additionalView.visibility = if (item.showAdditional) View.VISIBLE else View.GONE
        }
    }

    companion object {
        fun buildGroupedItems(
            products: List<Product>,
            addLink: Boolean,
            context: Context
        ): List<DecoratedItem<*>> {
            val items: List<ProductItem> = products.map {
                ProductItem(it, addLink)
                    .apply { setDivider(true) }
            }

            val groupedItems: MutableList<DecoratedItem<*>> = ArrayList()

            items.groupBy {
                // Names whose first letters differ only in case share a group; for example,
                // "apple" and "Avocado" both go under A. An empty name gives a null key. groupBy
                // keeps keys in first-seen order, so groups follow the input order, not
                // alphabetical order.
                it.product.name.firstOrNull()?.titlecaseChar()
            }.forEach { (firstLetter: Char?, items: List<ProductItem>) ->
                val itemList: MutableList<DecoratedItem<*>> =
                    items.toMutableList<DecoratedItem<*>>()

                // Insert a header item in the collection
                val headerText = firstLetter?.toString()
                    ?: context.getString(R.string.product_empty_name)

                // Index 0 puts the header before the group's products. The null-key group uses the
                // product_empty_name string as its header text.
                itemList.add(0, HeaderItem(headerText))

                //disable divider of the last item of the list
                itemList.lastOrNull()?.let{
                    (it as ProductItem)
                        .setBottomOffset(8)
                        .bottomShadow(true)
                        .setDivider(false)
                }

                // Add the list to the total group of items
                groupedItems.addAll(itemList)
            }
            // The last row of the whole list gets a bottom offset of 88, replacing the 8 set on it
            // as its group's last item. An empty product list leaves nothing to change.
            groupedItems.lastOrNull()?.setBottomOffset(88)

            return groupedItems
        }

        fun attachClickHooks(
            fastAdapter: FastAdapter<DecoratedItem<*>>,
            onTapAdditional: (ProductItem) -> Unit
        ) {
            // respond to the separate action click
            fastAdapter.addEventHook(object : ClickEventHook<DecoratedItem<*>>() {
                // The class must match exactly, so a subclass of ProductViewHolder would get no
                // tap binding here.
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                    if (viewHolder.javaClass == ProductViewHolder::class.java)
                        (viewHolder as ProductViewHolder).additionalView
                    else
                        null

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // Items without showAdditional ignore the tap, even though the view is bound
                    // for every product row.
                    if (item is ProductItem && item.showAdditional) {
                        onTapAdditional(item)
                    }
                }
            })

            // respond to presses on the whole row
            fastAdapter.addEventHook(object : LongClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                    (viewHolder as? ProductViewHolder)?.itemView

                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? =
                    if (viewHolder is ProductViewHolder) null
                    else super.onBindMany(viewHolder)

                override fun onLongClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ): Boolean {
                    // The long press is consumed (true) only when the callback ran; any other row
                    // returns false and leaves the event unhandled.
                    return if (item is ProductItem && item.showAdditional) {
                        onTapAdditional(item)
                        true
                    } else false
                }
            })
        }
    }
}
