/*
 * Shows a paged list of either products or services, picked by the type that is also saved in the
 * bundle so the bundle constructor can rebuild the screen. The view model comes from a Koin scope
 * named after its class. The binder wires a recycler, adapter and swipe refresh to the matching
 * data source in that view model, then collects the source's load state to switch between list,
 * progress bar and empty view. Item click hooks open an action sheet whose delete action goes
 * through a confirm dialog before reaching the view model.
 */
package app.products.screen

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapter.ItemAdapter
import app.delete.ConfirmDeleteDialog
import dialog.ActionSheetDialog
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.navigate
import app.parcel.ListState
import app.parcel.LongValueParcel2
import app.product.viewmodel.ProductHostScreen
import app.productlist.ProductItem
import app.res.ColorIds
import app.ui4.setEmptyState
import com.bluelinelabs.conductor.Controller
import com.belbero.model.product.ProductType
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named

class ProductsScreen(val type: ProductType) : NavScreen(bundleOf(ARG_TYPE to type.name)) {

    /**
     * The scope id is the class name, so every instance of this screen gets the same scope and
     * view model. Only the screen that finds no scope yet registers the listener, so the scope is
     * closed when that screen is destroyed.
     */
    private val viewModel: ProductsViewModel by lazy {
        val scopeId = ProductsViewModel::class.java.name
        // Close the view model's scope once this screen is destroyed
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // Returns the existing scope when one is open, otherwise creates it, then resolves the
        // view model inside it.
        getKoin().getOrCreateScope(scopeId, named(scopeId)).get<ProductsViewModel>()
    }

    /**
     * Maps view ids to views already found, so each id needs at most one findViewById until
     * clearViews empties the map.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Rebuilds the screen from its saved bundle, falling back to PRODUCT when the name is missing;
     * an unknown name makes valueOf throw.
     */
    @Suppress("UNUSED")
    constructor(bundle: Bundle) : this(
        type = bundle.getString(ARG_TYPE)?.let(ProductType::valueOf) ?: ProductType.PRODUCT
    )

    override fun createBinder(): ScreenBinder {
        return createLayoutBinder(R.layout.products_screen) {
            // Recycler
            val recyclerView = findViewCached<RecyclerView>(R.id.sfList)!!
            val recyclerViewLayoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = recyclerViewLayoutManager
            recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
            // The divider colour is set through DecoratedItem itself rather than through this
            // recycler's decoration.
            DecoratedItem.setDividerColor(
                ContextCompat.getColor(
                    recyclerView.context, ColorIds.DIVIDER
                )
            )

            // Adapter
            val itemAdapter = ItemAdapter<DecoratedItem<*>>()
            ProductItem.attachClickHooks(itemAdapter) { item ->
                showProductMenu(context, item)
            }

            // Click listener
            itemAdapter.onClickListener = { _, _, item, _ ->
                when (item) {
                    is ProductItem -> {
                        rootRouter.navigate(ProductHostScreen(item.product.id))
                        true
                    }
                    else -> true
                }
            }
            recyclerView.adapter = itemAdapter

            // Bind the paging list
            val pagingDataSource = type.select(viewModel.productsList, viewModel.servicesList)
            pagingDataSource.attach(
                recycler = findViewCached<RecyclerView>(R.id.sfList)!!,
                fastAdapter = itemAdapter
            )

            // A pull to refresh calls setLoading with false, while query changes in the view model
            // call it with true.
            findViewCached<SwipeRefreshLayout>(R.id.sfSwipeRefresh)?.setOnRefreshListener {
                pagingDataSource.setLoading(false)
            }

            // Maps each load state to visibility. LIST shows the recycler and swipe layout without
            // the spinner. REFRESH_LOADING also turns the spinner on. LOADING hides the swipe
            // layout and shows the progress bar. EMPTY and EMPTY_SEARCH hide the recycler and show
            // the empty view.
            lifecycleScope.launch {
                type.select(viewModel.productsList, viewModel.servicesList).loadState.collect {
                    findViewCached<RecyclerView>(R.id.sfList)?.isVisible =
                        it == ListState.LIST || it == ListState.REFRESH_LOADING

                    findViewCached<SwipeRefreshLayout>(R.id.sfSwipeRefresh)?.isRefreshing =
                        it == ListState.REFRESH_LOADING
                    findViewCached<SwipeRefreshLayout>(R.id.sfSwipeRefresh)?.isVisible = it != ListState.LOADING

                    findViewCached<ProgressBar>(R.id.sfLoading)?.isVisible = it == ListState.LOADING

                    findViewCached<EmptyView>(R.id.sfEmpty)?.isVisible =
                        it == ListState.EMPTY || it == ListState.EMPTY_SEARCH

                    // Only the empty states reconfigure the empty view. In every other state it
                    // keeps its last content, but it is hidden.
                    when (it) {
                        ListState.EMPTY -> {
                            findViewCached<EmptyView>(R.id.sfEmpty)
                                ?.setTitleRes(type.select(R.string.empty_products_title, R.string.empty_services_title))
                                ?.setMessageRes(
                                    type.select(
                                        R.string.empty_products_message,
                                        R.string.empty_services_message
                                    )
                                )
                                ?.setIconRes(type.select(R.drawable.package_open, R.drawable.room_service))
                                ?.clearAction()
                        }

                        ListState.EMPTY_SEARCH -> {
                            findViewCached<EmptyView>(R.id.sfEmpty)?.setEmptyState()
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Builds an action sheet with delete and edit entries. Delete reaches the view model only
     * through the confirm dialog's callback. Edit uses the product string for both types and
     * navigates with the product id.
     */
    private fun showProductMenu(context: Context, product: ProductItem) {
        val actionSheetDialog = ActionSheetDialog(
            context = context
        ).apply {
            setTitleText(type.select(R.string.product_list_material_menu_title, R.string.service_list_material_menu_title))

            addActionRes(
                R.drawable.delete,
                type.select(
                    R.string.product_list_material_menu_delete,
                    R.string.service_list_material_menu_delete
                )
            ) {
                // Launch the deletion flow
                ConfirmDeleteDialog.show(
                    context = context,
                    type = type
                ) {
                    viewModel.deleteProduct(product.product.id)
                }
            }

            addActionRes(
                R.drawable.edit,
                R.string.product_list_material_menu_edit
            ) {
                // Open the product through its deeplink
                navigateTo(LongValueParcel2(product.product.id), rootRouter)
            }

            // Show the menu if it has action items
            if (hasActions()) {
                show()
            }

        }
    }

    /**
     * Drops cached views so a later view can't be answered with views from one that is gone.
     */
    override fun clearViews() {
        viewCache.clear()
    }

    /**
     * The cast is unchecked, so asking for the wrong type for an id fails where the caller uses
     * the result. A null lookup is not cached, so a later call tries again.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(viewId: Int): T? {
        viewCache[viewId]?.let {
            return it as T
        }
        val view: T? = this.view?.findViewById(viewId)
        if (view != null) {
            viewCache[viewId] = view
        }
        return view
    }

    companion object {

        /**
         * Bundle key holding the ProductType name.
         */
        private const val ARG_TYPE = "ARG_TYPE"

    }

}
