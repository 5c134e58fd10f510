/*
 * Shows a product's property items in a RecyclerView and turns taps into navigation. The product
 * id and scope id are stored in the args Bundle, so the second constructor can rebuild the screen
 * from them. The view model comes lazily from a Koin scope named by scopeId. If this screen
 * creates that scope, it closes it after the screen is destroyed. The binder builds a composite
 * adapter from user-info and tag-field binders plus an inner item adapter. It then streams the
 * view model's property items into that inner adapter.
 */
package app.product.viewmodel

import adapter.ItemAdapter
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.TagsFieldItem
import app.attachment.field.UserInfoItem
import app.items3.DecoratedItem
import app.keys.KeyFactory
import app.navigation.NavScreen
import app.parcel.IdHolder
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.launch
import com.bluelinelabs.conductor.Controller

class ProductInfoScreen(
    private val productId: Long,
    scopeId: String
) : NavScreen(bundleOf(
    ARG_ID to productId,
    ARG_SCOPE_ID to scopeId
)) {

    /**
     * Conductor recreates controllers through a Bundle constructor. A missing id reads as 0 from
     * getLong, and a missing scope id becomes an empty string through orEmpty.
     */
    @Suppress("unused")
    constructor(args: Bundle) : this(
        productId = args.getLong(ARG_ID),
        scopeId = args.getString(ARG_SCOPE_ID).orEmpty()
    )

    /**
     * Holds only the property items. It is nested inside the main adapter and refilled on each
     * flow emission.
     */
    private val itemAdapter = app.items3.ItemAdapter<DecoratedItem<*>>()

    /**
     * The scope check has to run before getOrCreateScope. Once the scope exists, the check would
     * always fail and no close listener would be added.
     */
    private val viewModel: ProductViewModel by lazy {
        val key = KeyFactory.createNamedKey(ProductViewModel::class.java.name)
        // Close the scope once this screen is done with it, if this screen is the one opening it
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // Reuses an existing scope with this id, or creates one typed by the named key.
        val scope = getKoin().getOrCreateScope(scopeId, key)
        scope.get<ProductViewModel>()
    }

    override fun createBinder(): ScreenBinder {
        return createLayoutBinder(R.layout.product_info) { view ->
            // Init Recycler View
            val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
            val layoutManager = LinearLayoutManager(recyclerView.context)
            // With no animator, each full list replacement from set redraws without change
            // animations.
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.context, R.color.divider))

            // Init Adapters
            val mainAdapter = ItemAdapter<DecoratedItem<*>>()
            // User Info
            mainAdapter.add(
                UserInfoItem.linkClickBinder { user ->
                    navigateTo(IdHolder(user.id), router)
                }
            )
            // Property Items
            mainAdapter.add(
                TagsFieldItem.createBinder({ item ->
                    navigateTo(PropertyListParcel(
                        item.property.toPropertyId(),
                        productId,
                        item.selectedIds.value
                    ), router)
                }, { item ->
                    navigateTo(PropertyListFlagParcel(
                        item.property.toPropertyId(),
                        productId,
                        item.selectedIds.value
                    ), router)
                })
            )
            // The property items are registered at position 0 of the main adapter.
            mainAdapter.addAdapter(0, itemAdapter)

            // Attach adapter
            recyclerView.adapter = mainAdapter

            // Subscribe property items
            actionScope.launch {
                // This is the first use of viewModel here, so it triggers the lazy scope setup
                // above. The index is ignored, and every emission replaces the whole list.
                viewModel.getPropertyItems().collectIndexed { _, items ->
                    itemAdapter.set(items)
                }
            }
        }
    }

    companion object {
        private const val ARG_ID = "ARG_ID"
        private const val ARG_SCOPE_ID = "ARG_SCOPE_ID"
    }
}
