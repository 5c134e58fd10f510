/*
 * Shows one product in a navigation screen backed by a view model from a Koin scope keyed on the
 * product id. The binder reacts to the view model's product flow: it switches the pager, tabs,
 * progress bar, empty view and menu item on each load state. After the first successful load it
 * builds the two-page pager and records an analytics event. Page changes then reach
 * updateActionButton, which moves productHostState and the FAB's click action. Every view lookup
 * goes through a per-view cache, and clearViews must empty that cache.
 */
package app.product.viewmodel

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.ui.binding.bindAnimatedIcon
import app.ui.binding.LifecycleViewBinder
import co.quateto.core.ui.view.FabPageChangeListener
import co.quateto.core.ui.view.LockableViewPager
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.belbero.model.product.Product
import com.belbero.model.properties.EntityType
import com.belbero.networking.LoadResult
import com.belbero.ui.views.EmptyView
import entity.details.SoldaVexFragment
import app.delete.ConfirmDeleteDialog
import app.ui3.CloseAction
import app.ui3.ToastMessage
import app.ui4.addMenuItem
import app.ui4.bindTitle
import app.ui4.showSnackbar
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import app.navigation.NavScreen
import app.navigation.ScreenPagerAdapter
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import app.parcel.RectBounds
import products.ProductColors
import products.ProductIcons
import products.ProductLayouts
import products.ProductStrings
import products.ViewIds
import retrofit2.HttpException
import app.ui.awaitFirst
import app.ui.getColor
import app.ui.getTintedDrawable

/**
 * Host screen for a single product with an info tab and a deals tab.
 */
class ProductHostScreen(private val productId: Long) : NavScreen(bundleOf("ARG_ID" to productId)) {

    /**
     * Restores the screen from the bundle written by the primary constructor, so the "ARG_ID" key
     * must match on both sides.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_ID"))

    enum class ProductHostState {
        INFO,
        DEALS
    }

    /**
     * Filled only by findCachedViewById and emptied by clearViews, so cached views never outlive
     * the view they came from.
     */
    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * For example, product 42 gives the ProductViewModel class name followed by ":42", the same id
     * the info page receives.
     */
    private val productTag: String = createScopeId(productId)

    /** The view model lives in a Koin scope named after this product; a lifecycle listener closes that scope. */
    private val viewModel: ProductViewModel by lazy {
        // The close listener is added only when this call is about to create the scope, so a
        // screen that finds an existing scope leaves closing it to whoever created it.
        if (getKoin().getScopeOrNull(productTag) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(productTag)?.close()
                }
            })
        }
        // The productId passed here becomes the view model's creation parameter, and a second host
        // for the same id gets the same instance.
        getKoin().getOrCreateScope(productTag, named(ProductViewModel::class.java.name))
            .get<ProductViewModel>(ProductViewModel::class, null) { parametersOf(productId) }
    }

    /**
     * Starts on INFO to match the first pager page, before any page-change callback has run.
     */
    private val productHostState = MutableStateFlow(ProductHostState.INFO)

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(ProductLayouts.productHost) {
        val toolbar = findCachedViewById(ViewIds.toolbar) as MaterialToolbar
        // The toolbar title is bound to the view model's errorMessages flow for the lifetime of
        // this screen.
        LifecycleViewBinder(toolbar, this@ProductHostScreen).bindTitle(viewModel.errorMessages)
        toolbar.setNavigationOnClickListener { router.popCurrentController() }
        val menu = toolbar.menu
        // If no drawable comes back, the also block is skipped and the menu item is added without
        // an icon.
        val col1 = ProductIcons.menuIcon.getTintedDrawable(context)
        val tintColor = col1?.also { it.setTint(ProductColors.menuIconTint.getColor(context)) }
        menu.addMenuItem(ViewIds.menuItem, ProductStrings.menuItemTitle, drawable = tintColor, showAs = 2) {
            lifecycleScope.launch {
                // Suspends until the product has loaded once, so the dialog always has a product
                // type to show.
                val product = viewModel.product.filterIsInstance<LoadResult.Success<Product>>().awaitFirst().payload
                ConfirmDeleteDialog.show(context, product.type) { viewModel.deleteProduct() }
            }
        }
        (findCachedViewById(ViewIds.tabs) as TabLayout).setupWithViewPager(findCachedViewById(ViewIds.pager) as LockableViewPager)
        // Each emission recomputes every view's visibility from scratch, so no state carries over
        // from the previous result.
        actionScope.launch {
            viewModel.product.collect { result ->
                val isLoaded = result is LoadResult.Success
                val isBusy = result is LoadResult.Loading
                (findCachedViewById(ViewIds.pager) as LockableViewPager?)?.visibility = if (isLoaded) 0 else 8
                (findCachedViewById(ViewIds.tabs) as TabLayout?)?.visibility = if (isLoaded) 0 else 8
                (findCachedViewById(ViewIds.progress) as ProgressBar?)?.visibility = if (isBusy) 0 else 8
                // The empty view only appears for a forbidden failure; other failures hide the
                // pager, tabs, progress and empty view alike.
                val emptyView = findCachedViewById(ViewIds.empty) as EmptyView?
                if (emptyView != null) {
                    val isForbidden = if (result is LoadResult.Failure) {
                        val error = result.error
                        error is HttpException && result.code == 403 ||
                            error is ResponseException && error.response.status == HttpStatusCode.Forbidden
                    } else {
                        false
                    }
                    emptyView.visibility = if (isForbidden) 0 else 8
                }
                (findCachedViewById(ViewIds.toolbar) as MaterialToolbar?)?.menu?.findItem(ViewIds.menuItem)?.isVisible = isLoaded
                // The FAB is shown once the product loads, but no branch here hides it again.
                if (isLoaded) {
                    (findCachedViewById(ViewIds.fab) as FloatingActionButton?)?.show()
                }
            }
        }
        // The adapter is set only after the first successful load, so neither page is created
        // before the product type is known.
        actionScope.launch {
            val product = viewModel.product.filterIsInstance<LoadResult.Success<Product>>().awaitFirst().payload
            val select2 = product.type.select(EntityType.CUSTOMERPRODUCT, EntityType.CUSTOMERSERVICE)
            val pagerAdapter = ScreenPagerAdapter(this@ProductHostScreen, context) {
                addPage(ProductStrings.infoTab) { ProductInfoScreen(productId, productTag) }
                addPage(ProductStrings.dealsTab) { SoldaVexFragment(productId, select2) }
            }
            val pager = findCachedViewById(ViewIds.pager) as LockableViewPager
            pager.adapter = pagerAdapter
            val fab2 = findCachedViewById(ViewIds.fab) as FloatingActionButton
            // On each page change, the controller of the new page is handed to updateActionButton.
            val fabPageChangeListener = FabPageChangeListener(pager, fab2) { position ->
                updateActionButton(pagerAdapter.getPageController(position))
            }
            pager.addOnPageChangeListener(fabPageChangeListener)
            // Runs once per binder, after the pages exist.
            AnalyticsTracker.track(product.type.select(AnalyticsEvent.PRODUCT_OPENED, AnalyticsEvent.SERVICE_OPENED))
        }
        mainScope.launch {
            // receiveAsFlow makes each event go to one collector only, so an event handled here is
            // not replayed.
            viewModel.navigationChannel.receiveAsFlow().collect { event ->
                if (event is ToastMessage) {
                    view?.showSnackbar(event.resolveText(context))
                } else if (event is CloseAction) {
                    router.popCurrentController()
                }
            }
        }
        val fab = findCachedViewById(ViewIds.fab) as FloatingActionButton
        val lifecycleViewBinder = LifecycleViewBinder(fab, this@ProductHostScreen)
        // The FAB icon follows the current tab and the view model's toggle flag.
        lifecycleViewBinder.bindAnimatedIcon(combine(productHostState, viewModel.isLoading) { state, isLoading ->
            if (state == ProductHostState.INFO && isLoading) {
                ProductIcons.fabActive
            } else if (state == ProductHostState.INFO && !isLoading) {
                ProductIcons.fabIdle
            } else {
                ProductIcons.fabDeals
            }
        })
        // This first click listener is replaced by updateActionButton as soon as a page change is
        // reported.
        lifecycleViewBinder.view.setOnClickListener { viewModel.isLoading.value = !viewModel.isLoading.value }
    }

    /** Points the FAB at the action of the page that became visible; returns false for other pages. */
    private fun updateActionButton(route: Controller?): Boolean {
        // The result is true only for the two known page types.
        var isVisible = true
        if (route is ProductInfoScreen) {
            // Setting the state here also switches the FAB icon through the combine in
            // createBinder.
            productHostState.value = ProductHostState.INFO
            (findCachedViewById(ViewIds.fab) as FloatingActionButton?)?.setOnClickListener { onInfoClick(it) }
        } else if (route is SoldaVexFragment) {
            productHostState.value = ProductHostState.DEALS
            (findCachedViewById(ViewIds.fab) as FloatingActionButton?)?.setOnClickListener { onDealsClick(it) }
        } else {
            (findCachedViewById(ViewIds.fab) as FloatingActionButton?)?.setOnClickListener(null)
            // For an unknown page, the click listener is cleared and productHostState keeps its
            // previous value.
            isVisible = false
        }
        return isVisible
    }

    /** Flips the view model's toggle flag. */
    private fun onInfoClick(view: View) {
        // This has the same effect as the FAB's initial click listener in createBinder.
        viewModel.isLoading.value = !viewModel.isLoading.value
    }

    private fun onDealsClick(view: View) {
        // The product id is passed as the right field of a RectBounds.
        navigateTo(RectBounds(right = productId))
    }

    override fun clearViews() {
        // Without this, findCachedViewById would keep returning views from a destroyed hierarchy.
        viewCache.clear()
    }

    /** Looks a view up in the container once and keeps it for later calls. */
    fun findCachedViewById(id: Int): View? {
        // Only found views are cached, so an id that was missing is looked up again on the next
        // call.
        var view = viewCache[id]
        if (view == null) {
            // With no attached view, the method returns null and caches nothing.
            val container = this.view ?: return null
            view = container.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Both the view model lookup and the info page build their scope id with this function, which
     * is how they share one scope.
     */
    companion object {
        /** One scope per product, shared by the host and its info page. */
        fun createScopeId(productId: Long): String = "${ProductViewModel::class.java.name}:$productId"
    }
}
