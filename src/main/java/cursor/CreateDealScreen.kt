/*
 * Lets the user fill in and create a deal. The view model is built from Koin with the screen's
 * CursorBounds and drives everything: its items flow fills a list of field rows, and its events
 * come back through onAction. Taps on client, product, entity-link and tag rows open action sheets
 * or navigate to picker screens, calling the view model first where a selection is recorded. The
 * floating button runs the view model's createDeal behind a loading dialog. The view model is
 * cancelled after the controller is destroyed.
 */
package cursor

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.EntityKind
import app.analytics.ListType
import app.attachment.field.ClientFieldItem
import app.attachment.field.ProductFieldItem
import app.attachment.field.Recyclable
import app.attachment.field.TagsFieldItem
import app.deals.R
import app.dialogs.LoadingDialog
import app.feed.item.EntityFieldsItem
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.navigation.navigate
import app.parcel.ContactMessage
import app.parcel.DirectedFlag
import app.parcel.EntityLink
import app.parcel.EntityTypeParcel
import app.parcel.ProductTypeFlag
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import app.ui3.DismissAction
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import app.ui4.hideKeyboard
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.fastadapter.FastAdapter
import app.items3.ItemAdapter
import com.belbero.model.product.ProductType
import dialog.ActionSheetDialog
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import products.select.ProductSelectFragment
import select.clients.SelectClientsFragment
import select.organizations.SelectOrganizationsFragment

class CreateDealScreen(
    private val params: CursorBounds
) : NavScreen(bundleOf(ARG_PARAMS to params)) {

    /**
     * Restores the screen from its saved arguments; if the bundle lacks ARG_PARAMS, a default
     * CursorBounds() is used instead of failing.
     */
    constructor(bundle: Bundle) : this(
        params = bundle.getParcelable<CursorBounds>(ARG_PARAMS) ?: CursorBounds()
    )

    /**
     * Lazy, so Koin resolves the view model and registers the lifecycle listener only once, on
     * first access from the binder, a click handler or onAction.
     */
    private val viewModel by lazy {
        val instance = getKoin().get<CreateDealViewModel> { parametersOf(params) }

        // Ties the clearing of the view model to the screen's lifecycle
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                instance.cancelAll()
            }
        })

        instance
    }

    /**
     * The button is disabled while the suspend call runs inside the loading dialog, so repeated
     * taps cannot start a second creation at the same time; it is re-enabled once withLoading
     * returns.
     */
    private fun createDeal(context: Context, button: FloatingActionButton) = mainScope.launch {
        button.isEnabled = false

        view?.hideKeyboard()

        LoadingDialog.withLoading(context) {
            viewModel.createDeal()
        }

        button.isEnabled = true
    }

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.e) {
        bind<MaterialToolbar>(R.id.G) {
            view.setNavigationOnClickListener { router.popCurrentController() }
        }
        bind<RecyclerView>(R.id.D) {
            val recyclerView = view
            // Item animations are off, and the divider colour is set through a DecoratedItem call
            // before any rows are bound.
            val layoutManager = LinearLayoutManager(recyclerView.context).also {
                recyclerView.itemAnimator = null
                recyclerView.layoutManager = it
                recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.context, app.res.R.color.c))
            }

            // The FastAdapter gets the click hooks for each field-row kind and wraps the screen's
            // single ItemAdapter at index 0, which holds every row.
            recyclerView.adapter = FastAdapter<DecoratedItem<*>>().apply {
                addEventHooks(
                    listOf(
                        ClientFieldItem.createClickDelegate(
                            { buildDealDialog(this@bindLayout.context) }
                        ),
                        ProductFieldItem.createDelegate(
                            {
                                buildProductDialog(this@bindLayout.context)
                            }
                        ),
                        EntityFieldsItem.createLinkHandler(
                            { fields -> navigateTo(EntityTypeParcel(fields), rootRouter) }
                        ),
                        TagsFieldItem.createBinder(
                            { field ->
                                navigateTo(
                                    PropertyListParcel(
                                        field.property.toPropertyId(),
                                        -1L,
                                        field.selectedIds.value
                                    ),
                                    rootRouter
                                )
                            },
                            { field ->
                                navigateTo(
                                    PropertyListFlagParcel(
                                        field.property.toPropertyId(),
                                        -1L,
                                        field.selectedIds.value
                                    ),
                                    rootRouter
                                )
                            }
                        )
                    )
                )

                addAdapter(0, adapter)
            }

            // attachList must be computed before adapter.set, because afterwards the count is no
            // longer zero. For example, a first emission of 5 rows into an empty adapter gives
            // true, while later emissions give false, so the attach listener is added only once.
            collectFlow(viewModel.items) {
                // The list is filled for the first time
                val attachList = adapter.adapterItemCount == 0 && it.isNotEmpty()

                adapter.set(it)

                if (attachList) {
                    addAttachListener(recyclerView)
                }
            }
        }

        bind<FloatingActionButton>(R.id.i) {
            view.setOnClickListener { createDeal(this@bindLayout.context, view) }
        }

        handleActions(viewModel.events)
    }

    /**
     * One-shot listener: on the first child attach it removes itself, then recycles the view
     * holder at adapter position 0 if that holder implements Recyclable. If no holder exists there
     * yet, the safe cast simply skips the call.
     */
    private fun addAttachListener(recyclerView: RecyclerView) {
        recyclerView.addOnChildAttachStateChangeListener(
            object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    recyclerView.removeOnChildAttachStateChangeListener(this)

                    val holder = recyclerView.findViewHolderForAdapterPosition(0)
                    (holder as? Recyclable)?.recycle()
                }

                override fun onChildViewDetachedFromWindow(view: View) = Unit
            }
        )
    }

    /**
     * Builds a sheet with four choices, two for clients and two for organizations. Each choice
     * calls the matching view model method before navigating, so that call always happens before
     * the target screen opens.
     */
    private fun buildDealDialog(context: Context) {
        val sheet = ActionSheetDialog(context, true) {}

        sheet.setTitleText(R.string.q)
        sheet.addActionItem(
            iconResId = R.drawable.o,
            stringResId = R.string.n
        ) {
            viewModel.addSelectedClient()

            navigateTo(ContactMessage(EntityKind.DEAL, archived = true), rootRouter)
        }
        sheet.addActionItem(
            iconResId = R.drawable.r,
            stringResId = R.string.m
        ) {
            viewModel.addSelectedClient()

            rootRouter.navigate(
                SelectClientsFragment(false, emptyList())
            )
        }

        sheet.addActionItem(
            iconResId = R.drawable.c,
            stringResId = R.string.p
        ) {
            viewModel.addSelectedOrganization()

            navigateTo(DirectedFlag(ListType.DEAL, true), rootRouter)
        }
        sheet.addActionItem(
            iconResId = R.drawable.r,
            stringResId = R.string.o
        ) {
            viewModel.addSelectedOrganization()

            rootRouter.navigate(SelectOrganizationsFragment(emptyList()))
        }

        // The sheet is shown only when at least one action was added.
        if (sheet.hasActions()) {
            sheet.show()
        }
    }

    /**
     * Same pattern as the deal dialog, for products and services. The two ProductTypeFlag items
     * navigate directly, and the two picker items launch in lifecycleScope before calling the view
     * model and opening ProductSelectFragment.
     */
    private fun buildProductDialog(context: Context) {
        ActionSheetDialog(context, true) {}.apply {
            setTitleText(R.string.q)
            addActionItem(
                iconResId = R.drawable.p,
                stringResId = R.string.M,
                action = {
                    viewModel.addSelectedProduct()

                    navigateTo(ProductTypeFlag(ProductType.PRODUCT, true), rootRouter)
                }
            )
            addActionItem(
                iconResId = R.drawable.r,
                stringResId = R.string.L,
                action = {
                    lifecycleScope.launch {
                        viewModel.addSelectedProduct()

                        rootRouter.navigate(
                            ProductSelectFragment(ProductType.PRODUCT, emptyList())
                        )
                    }
                }
            )
            addActionItem(
                iconResId = R.drawable.s,
                stringResId = R.string.O,
                action = {
                    viewModel.addSelectedProduct()

                    navigateTo(ProductTypeFlag(ProductType.SERVICE, true), rootRouter)
                }
            )
            addActionItem(
                iconResId = R.drawable.r,
                stringResId = R.string.N,
                action = {
                    lifecycleScope.launch {
                        viewModel.addSelectedProduct()

                        rootRouter.navigate(
                            ProductSelectFragment(ProductType.SERVICE, emptyList())
                        )
                    }
                }
            )

            if (hasActions()) {
                show()
            }
        }
    }

    /**
     * Holds the list rows. The binder wraps it in the FastAdapter and replaces its contents on
     * every items emission.
     */
    private val adapter = ItemAdapter<DecoratedItem<*>>()

    /**
     * Handles events emitted by the view model; any other RequestResult type is ignored.
     */
    override fun onAction(action: RequestResult) {
        when (action) {
            is ToastMessage -> {
                action.show(view)
            }
            is LongValueAction -> {
                // After a successful creation, this screen is popped first and an EntityLink built
                // from the carried value is opened in its place.
                router.popCurrentController()

                navigateTo(EntityLink(action.value))
            }
            is DismissAction -> {
                // The view may already be gone, so the lookup and the scroll both use safe calls,
                // and nothing happens in that case.
                val view = view?.findViewById<RecyclerView>(R.id.D)

                view?.scrollToPosition(0)
            }
        }
    }

    companion object {
        private const val ARG_PARAMS = "ARG_PARAMS"
    }

    /**
     * The keyboard is not hidden automatically for this screen; createDeal hides it explicitly
     * before submitting.
     */
    override fun shouldHideKeyboard(): Boolean = false
}
