/*
 * Builds a form screen for creating a product or service. The type and notify flag are stored in
 * the bundle so the screen can be recreated, and both are passed to the view model, which is
 * resolved lazily from Koin. The layout binder wraps the screen's adapter in a composite adapter
 * whose event hooks send button clicks to product creation and field links to other screens.
 * Property lists from the view model refill the adapter, and view model events show toasts, leave
 * the screen after creation, or scroll back to the top.
 */
package app.products.create

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.Recyclable
import app.attachment.field.TagsFieldItem
import app.items3.DecoratedItem
import app.feed.item.ButtonItem
import app.feed.item.EntityFieldsItem
import app.navigation.NavScreen
import app.navigation.navigate
import app.parcel.EntityTypeParcel
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import app.products.R
import app.product.viewmodel.ProductHostScreen
import app.dialogs.LoadingDialog
import app.ui3.DismissAction
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import app.ui4.hideKeyboard
import com.bluelinelabs.conductor.Controller
import com.belbero.model.product.ProductType
import adapter.ItemAdapter
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import org.koin.core.parameter.parametersOf

class CreateProductScreen(
    private val productType : ProductType,
    private val notify : Boolean = false
) : NavScreen(bundleOf("ARG_TYPE" to productType.name, "ARG_NOTIFY" to notify)) {

    /**
     * Restoring constructor: a missing type falls back to ProductType.PRODUCT and a missing notify
     * flag reads as false, while a type name matching no enum constant makes valueOf throw.
     */
    constructor(bundle: Bundle) : this(
        bundle.getString("ARG_TYPE")?.let(ProductType::valueOf) ?: ProductType.PRODUCT,
        bundle.getBoolean("ARG_NOTIFY")
    )

    /**
     * Created only on first access, so the lifecycle listener is registered once, and postDestroy
     * cancels the view model's work when the screen is destroyed.
     */
    private val viewModel: CreateProductViewModel by lazy {
        val viewModel = getKoin().get<CreateProductViewModel> { parametersOf(productType, notify) }
        // The view model lives as long as the screen does
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.cancelAll()
            }
        })
        viewModel
    }

    private val adapter = app.items3.ItemAdapter<DecoratedItem<*>>()

    /**
     * Disables the tapped button first so repeated taps cannot start a second creation; nothing
     * here re-enables it, and the call runs inside LoadingDialog.withLoading.
     */
    private fun createProduct(context: Context, item: ButtonItem): Job = mainScope.launch {
        item.enabled.value = false

        view?.hideKeyboard()

        LoadingDialog.withLoading(context) {
            viewModel.createProduct()
        }
    }

    override fun createBinder() = createLayoutBinder(R.layout.screen_create_product) { view ->
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        toolbar.apply {
            setTitle(productType.select(R.string.title_create_product, R.string.title_create_service))
            setNavigationOnClickListener { router.popCurrentController() }
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(context, R.color.divider))
        }.run {
            // Inside run, this is the RecyclerView, so createProduct receives it as the context;
            // tag field links pass -1L together with the ids currently selected.
            val compositeAdapter = ItemAdapter<DecoratedItem<*>>()
            compositeAdapter.addEventHooks(listOf(
                ButtonItem.createClickHook { item -> createProduct(this, item) },
                EntityFieldsItem.createLinkHandler { navigateTo(EntityTypeParcel(it), rootRouter) },
                TagsFieldItem.createBinder(
                    { navigateTo(PropertyListParcel(it.property.toPropertyId(), -1L, it.selectedIds.value), rootRouter) },
                    { navigateTo(PropertyListFlagParcel(it.property.toPropertyId(), -1L, it.selectedIds.value), rootRouter) }
                )
            ))
            // The screen's own adapter sits at index 0 of the composite adapter, which then
            // becomes the list's adapter.
            compositeAdapter.addAdapter(0, this@CreateProductScreen.adapter)
            adapter = compositeAdapter
        }

        actionScope.launch {
            // Every emission replaces the items, but the scroll listener is installed only on the
            // first one (index 0), so later updates add no further listeners.
            viewModel.properties.collectIndexed { index, items ->
                adapter.set(items)

                if (index == 0) {
                    setupScrollListener()
                }
            }
        }

        actionScope.launch {
            // Events are received from a channel, so each event is consumed once by this
            // collector.
            viewModel.eventChannel.receiveAsFlow().collect { event ->
                when (event) {
                    is ToastMessage -> event.show(this@CreateProductScreen.view)
                    is LongValueAction -> {
                        // A long value closes this screen and, unless notify was requested, opens
                        // ProductHostScreen with that value.
                        router.popCurrentController()
                        if (!notify) router.navigate(ProductHostScreen(event.value))
                    }
                    is DismissAction -> recyclerView.scrollToPosition(0)
                }
            }
        }
    }

    private fun setupScrollListener() {
        // Runs from the first properties emission while the view is bound; view!! throws if there
        // is no view.
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // The listener removes itself on the first child attach, so recycle runs at most
                // once, and only if the holder at position 0 implements Recyclable.
                recyclerView.removeOnChildAttachStateChangeListener(this)

                (recyclerView.findViewHolderForAdapterPosition(0) as? Recyclable)?.recycle()
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    companion object
}
