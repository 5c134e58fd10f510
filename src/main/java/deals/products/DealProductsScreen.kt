/*
 * Shows one deal's items in a list and lets the user open, add or remove them. A view model from
 * Koin, keyed by the deal id, supplies the list items, a subtitle, the chat state and one-off
 * messages as flows. createBinder wires the toolbar, a RecyclerView over a CompositeAdapter
 * wrapping itemAdapter, and the add button, then feeds those views from the flows. Dialog actions
 * and item events call back into the view model, and new screens are opened through rootRouter.
 */
package deals.products

import app.items3.ItemAdapter
import adapter.core.CompositeAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.flow.first
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.navigate
import app.parcel.LongValueParcel2
import app.parcel.ProductTypeFlag
import app.ui.binding.LifecycleViewBinder
import app.ui.binding.visibility
import app.ui4.bindSubtitle
import app.ui4.showSnackbar
import app.ui3.ToastMessage
import com.bluelinelabs.conductor.Controller
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.model.product.ProductType
import deals.R
import deals.items.DealProductItem
import dialog.ActionSheetDialog
import kotlinx.android.synthetic.main.screen_deal_products.*
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import products.select.ProductSelectFragment

/**
 * The id is also put in the arguments bundle under "ARG_DEAL_ID", so the bundle constructor below
 * can rebuild the screen with the same deal.
 */
class DealProductsScreen(private val dealId: Long) : NavScreen(bundleOf("ARG_DEAL_ID" to dealId)) {

    constructor(bundle: Bundle) : this(bundle.getLong("ARG_DEAL_ID"))

    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    private val viewModel: DealProductsViewModel by lazy {
        // Resolved from Koin's root scope with dealId as its parameter; the destroy listener is
        // only registered here, so cancelAll runs only if viewModel was accessed at least once.
        val viewModel = getKoin().scopeRegistry.rootScope.get<DealProductsViewModel>(
            DealProductsViewModel::class, null
        ) { parametersOf(dealId) }
        // Releases the view model together with the screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.cancelAll()
            }
        })
        viewModel
    }

    /**
     * Kept as a field so the items collector in createBinder can replace the list contents through
     * it.
     */
    private val itemAdapter = ItemAdapter<DecoratedItem<*>>()

    /**
     * Shows an action sheet with a single delete action that removes the item's product by id
     * through the view model.
     */
    private fun showRemoveDialog(context: Context, item: DealProductItem) {
        ActionSheetDialog(context, true) {}.apply {
            setTitleText(R.string.deal_products_remove_title)
            addActionRes(R.drawable.ic_delete, R.string.deal_products_remove, onClick = {
                viewModel.removeProduct(item.product.id)
            })
        }.run {
            if (hasActions()) show()
        }
    }

    /**
     * Offers four actions, new product, pick products, new service and pick services, and each one
     * calls addSelectedProduct before navigating.
     */
    private fun showProductSelectDialog(context: Context) {
        ActionSheetDialog(context, true) {}.apply {
            setTitleText(R.string.deal_products_add_title)
            addActionRes(R.drawable.ic_product, R.string.deal_products_new_product, onClick = {
                viewModel.addSelectedProduct()
                navigateTo(
                    ProductTypeFlag(ProductType.PRODUCT, true),
                    rootRouter
                )
            })
            addActionRes(R.drawable.ic_select, R.string.deal_products_select_products, onClick = {
                lifecycleScope.launch {
                    viewModel.addSelectedProduct()
                    // Takes the current list snapshot from itemsFlow and keeps only the ids of
                    // PRODUCT items; for example, items with a PRODUCT of id 5 and a SERVICE of id
                    // 7 give [5], which is passed to ProductSelectFragment.
                    val products = viewModel.itemsFlow.first().filterIsInstance<DealProductItem>()
                        .filter { it.product.type == ProductType.PRODUCT }.map { it.product.id }
                    rootRouter.navigate(ProductSelectFragment(ProductType.PRODUCT, products))
                }
            })
            addActionRes(R.drawable.ic_service, R.string.deal_products_new_service, onClick = {
                viewModel.addSelectedProduct()
                navigateTo(
                    ProductTypeFlag(ProductType.SERVICE, true),
                    rootRouter
                )
            })
            addActionRes(R.drawable.ic_select, R.string.deal_products_select_services, onClick = {
                lifecycleScope.launch {
                    viewModel.addSelectedProduct()
                    // Same as the product branch, but it keeps only SERVICE ids.
                    val services = viewModel.itemsFlow.first().filterIsInstance<DealProductItem>()
                        .filter { it.product.type == ProductType.SERVICE }.map { it.product.id }
                    rootRouter.navigate(ProductSelectFragment(ProductType.SERVICE, services))
                }
            })
        }.run {
            if (hasActions()) show()
        }
    }

    override fun createBinder() = bindLayout(R.layout.screen_deal_products) {
        toolbar.setNavigationOnClickListener {
            router.popCurrentController()
        }

        LifecycleViewBinder(toolbar, this@DealProductsScreen).bindSubtitle(viewModel.subtitleFlow)

        recyclerView.also {
            val linearLayoutManager = LinearLayoutManager(it.context)
            // Change animations are off, and each items emission replaces the whole list.
            it.itemAnimator = null
            it.layoutManager = linearLayoutManager
            it.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(
                ContextCompat.getColor(it.context, R.color.divider)
            )

            val adapter = CompositeAdapter<DecoratedItem<*>>()
            adapter.addAdapter(0, itemAdapter)
            // Amount edits ask the view model to update the amounts, and the item's remove control
            // opens the same delete sheet as a long press.
            adapter.addEventHook(DealProductItem.eventHook(
                onProductAmountsChanged = {
                    viewModel.updateProductsAmounts()
                },
                onProductRemove = {
                    showRemoveDialog(context, it)
                }
            ))
            // A tap on a product opens it through a LongValueParcel2 holding the product id; every
            // click is reported as handled, whatever the item type.
            adapter.onClickListener = { _, _, item, _ ->
                when (item) {
                    is DealProductItem -> navigateTo(LongValueParcel2(item.product.id), rootRouter)
                }
                true
            }
            adapter.onLongClickListener = { _, _, item, _ ->
                when (item) {
                    is DealProductItem -> showRemoveDialog(context, item)
                }
                true
            }
            it.adapter = adapter
        }

        mainScope.launch(childJob) {
            // On each emission an empty list shows emptyView and hides the list, and a non-empty
            // list does the opposite; the progress bar is hidden after the first emission either
            // way.
            viewModel.itemsFlow.collect {
                itemAdapter.set(it)

                emptyView.visibility = if (it.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                recyclerView.visibility = if (it.isEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                progressBar.visibility = View.GONE
            }
        }

        bindView<FloatingActionButton>(R.id.addButton) {
            view.setOnClickListener {
                showProductSelectDialog(context)
            }
            // The add button is only visible while the chat state reports isActive.
            visibility(viewModel.chatFlow.map { it.isActive })
        }

        mainScope.launch(childJob) {
            // receiveAsFlow hands each message to a single collector; only ToastMessage is shown,
            // as a snackbar, and other message types are dropped.
            viewModel.messageChannel.receiveAsFlow().collect {
                when (it) {
                    is ToastMessage -> view?.showSnackbar(it.resolveText(context))
                }
            }
        }
    }

    companion object
}
