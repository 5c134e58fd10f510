/*
 * A RecyclerView item for a product-selection field. It keeps the chosen product and an error
 * message in two state flows. When attached, its holder binds its views to those flows, and the
 * clear button resets both flows. The companion's event hook makes the outline clickable and runs
 * a product-selection callback.
 */
package app.attachment.field

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.fields.R
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.binding.text
import app.ui.binding.visibility
import co.quateto.core.model.products.formatPrice
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.errorMessage
import co.quateto.core.ui.view.hint
import co.quateto.core.ui.view.icon
import com.belbero.model.product.Product
import com.belbero.model.properties.Property
import com.mikepenz.fastadapter.listeners.CustomEventHook
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

internal class ProductFieldItem(
    override val property: Property,
    private val enabled: Flow<Boolean>,
    product: Product?,
) : DecoratedItem<ProductFieldItem.Holder>(), ValueField<Product> {

    /**
     * A null value means no product is chosen. The holder then shows the title and hides the
     * product frame.
     */
    @JvmField
    val product = MutableStateFlow(product)

    /**
     * This is the error text shown on the outline. setValue writes it and the clear button resets
     * it to null.
     */
    @JvmField
    val messageFlow = MutableStateFlow<String?>(null)

    override val layoutRes: Int = R.layout.item_product_field

    private val typeRes: Int = R.id.product_field_item

    override val type: Int
        get() = typeRes

    /**
     * Channel() with no capacity is a rendezvous channel, so a sender to inputChannel suspends
     * until a receiver takes the product.
     */
    private val events = Channel<Product>()

    override val inputChannel: Channel<Product>
        get() = events

    /**
     * The string is stored as the field's error message, not as a product value.
     */
    override fun setValue(message: String) {
        messageFlow.value = message
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    class Holder(itemView: View) : CoroutineViewHolder<ProductFieldItem>(itemView) {

        private val titleView = itemView.findViewById<AppCompatTextView>(R.id.product_field_title)

        private val frameView = itemView.findViewById<FrameLayout>(R.id.product_field_content)

        private val nameView = itemView.findViewById<AppCompatTextView>(R.id.product_field_name)

        private val priceView = itemView.findViewById<AppCompatTextView>(R.id.product_field_price)

        private val actionButton = itemView.findViewById<ImageButton>(R.id.product_field_clear)

        val outlineView = itemView.findViewById<OutlineLayout>(R.id.product_field_outline)

        /**
         * The title and frame visibilities use opposite tests on the same flow, so exactly one of
         * them is visible for any product value.
         */
        override fun onItemAttached(item: ProductFieldItem) {
            launchBinding(titleView) {
                visibility(item.product.map { it == null })
            }
            launchBinding(frameView) {
                visibility(item.product.map { it != null })
            }
            launchBinding(nameView) {
                // mapNotNull drops null products, so the name keeps its last text after clearing,
                // while its frame is hidden.
                text(item.product.mapNotNull { product -> product?.name })
            }
            launchBinding(priceView) {
                text(item.product.map { product -> product?.formatPrice(priceView.context) })
            }
            launchBinding(outlineView) {
                // A null product or a product without a type gives a null hint.
                hint(item.product.map { product ->
                    product?.type?.select(R.string.product_field_hint, R.string.product_field_hint_alt)
                })
                // The default drawable is the fallback for both a null product and a missing type,
                // so the icon flow never emits null.
                icon(item.product.map { product ->
                    product?.type?.select(R.drawable.ic_product_field, R.drawable.ic_product_field_alt)
                        ?: R.drawable.ic_product_field
                })
                errorMessage(item.messageFlow)
            }
            launchBinding(actionButton) {
                // Clears the selected product and any error message.
                view.setOnClickListener {
                    item.product.value = null
                    item.messageFlow.value = null
                }
            }
        }

        override fun bindView(item: ProductFieldItem, payloads: List<Any>) {
            // Views are kept current by the flows bound in bindFlows.
        }
    }

    companion object {

        /**
         * The hook must be added to the adapter's event hooks. Only the outline click triggers
         * selectProduct, and choosing the product happens in the caller.
         */
        fun createDelegate(selectProduct: () -> Unit): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // This is an exact class match, so Holder subclasses are skipped. Returning
                    // null attaches no event to that holder.
                    return if (viewHolder.javaClass == Holder::class.java) {
                        viewHolder.itemView
                    } else {
                        null
                    }
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    (viewHolder as Holder).outlineView.setOnClickListener {
                        selectProduct()
                    }
                }
            }
    }
}
