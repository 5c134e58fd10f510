/*
 * Builds the form for creating an organization: a RecyclerView whose composite adapter holds a
 * button row, an entity-fields row, a tags field and an inner item adapter that is filled from the
 * view model's property stream. The field rows open parcel-based screens on the root router. The
 * button runs the view model's create call under a loading dialog. Two coroutines on the main
 * dispatcher feed the list and react to one-shot events: a toast, a scroll back to the top, or
 * closing the screen and, when notify is false, opening the host screen for the returned id.
 */
package organization.create

import com.mikepenz.fastadapter.adapters.ItemAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.ListType
import app.attachment.field.Recyclable
import app.attachment.field.TagsFieldItem
import app.ui3.DismissAction
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import app.feed.item.ButtonItem
import app.feed.item.EntityFieldsItem
import app.items3.DecoratedItem
import app.dialogs.LoadingDialog as Loading
import app.navigation.NavScreen
import app.navigation.push as pushScreen
import app.organization.screen.OrganizationHostScreen
import app.parcel.EntityTypeParcel
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import co.quateto.gap.R as ResR
import app.ui4.hideKeyboard
import adapter.ItemAdapter as CompositeAdapter
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.parametersOf
import organization.R

class OrganizationCreateScreen(
    private val from: ListType,
    private val notify: Boolean,
) : NavScreen(bundleOf(ARG_FROM to from.name, ARG_NOTIFY to notify)) {

    companion object {
        const val ARG_FROM = "ARG_FROM"
        const val ARG_NOTIFY = "ARG_NOTIFY"
    }

    /**
     * Restores the arguments after recreation. A missing ARG_FROM falls back to ORGANIZATIONS and
     * a missing ARG_NOTIFY to false, and valueOf throws if the stored name matches no constant.
     */
    constructor(bundle: Bundle) : this(
        from = ListType.valueOf(bundle.getString(ARG_FROM, ListType.ORGANIZATIONS.name)),
        notify = bundle.getBoolean(ARG_NOTIFY),
    )

    override fun createBinder(): ScreenBinder = createLayoutBinder(R.layout.screen_organization_create) {
        toolbar.setNavigationOnClickListener { router.popCurrentController() }

        val layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
        DecoratedItem.setDividerColor(
            ContextCompat.getColor(
                recyclerView.context,
                ResR.color.divider,
            )
        )

        val adapter = CompositeAdapter<DecoratedItem<*>>()
        adapter.add(
            listOf(
                ButtonItem.create { context, item -> launchCreateOrganization(context, item) },
                EntityFieldsItem.create { entityType ->
                    EntityTypeParcel(entityType).navigateTo(rootRouter)
                },
                TagsFieldItem.create(
                    onEntityListAction = { field ->
                        PropertyListParcel(
                            propertyId = field.getProperty().toPropertyId(),
                            entityId = -1L,
                            selectedIds = field.getSelectedIds().value,
                        ).navigateTo(rootRouter)
                    },
                    onEntityListFlagAction = { field ->
                        PropertyListFlagParcel(
                            propertyId = field.getProperty().toPropertyId(),
                            entityId = -1L,
                            selectedIds = field.getSelectedIds().value,
                        ).navigateTo(rootRouter)
                    },
                ),
            ),
        )
        // The inner adapter goes in at index 0, ahead of the three fixed items added above, so the
        // property rows come first.
        adapter.add(0, itemAdapter)
        recyclerView.adapter = adapter

        mainScope.launch(uiDispatcher) {
            viewModel.properties
                .collectIndexed { index, items ->
                    itemAdapter.set(items)
                    // Only the first emission (index 0) installs the attach hook; later emissions
                    // just replace the inner adapter's items.
                    if (index == 0) {
                        scrollToFirstOnLayout()
                    }
                }
        }
        mainScope.launch(uiDispatcher) {
            val event = viewModel.events
            // Receiving the events as a flow delivers each sent action to one collector, once.
            event.receiveAsFlow().collect { action ->
                when (action) {
                    is ToastMessage -> {
                        action.show(view)
                    }

                    is DismissAction -> {
                        // Scrolls back to position 0, where the property rows begin.
                        recyclerView?.scrollToPosition(0)
                    }

                    is LongValueAction -> {
                        // The screen pops before the push, so the host screen takes this screen's
                        // place instead of stacking on top of it. When notify is true the screen
                        // only closes.
                        router.popCurrentController()
                        if (!notify) {
                            val screen = OrganizationHostScreen(action.value)
                            router.pushScreen(screen)
                        }
                    }
                }
            }
        }
    }

    fun hasDefaultBehavior(): Boolean = false

    private fun launchCreateOrganization(
        context: Context,
        item: ButtonItem,
    ) = mainScope.launch {
        // The button is disabled before the create call starts, so further taps on it cannot start
        // a second create while this one runs.
        item.enabled.value = false
        view?.hideKeyboard()
        // The create call runs inside the loading wrapper, and the outcome shows up as an event
        // that the collector in createBinder handles.
        Loading.withLoading(context) {
            viewModel.createOrganization()
        }
    }

    private val uiDispatcher = Dispatchers.Main

    /**
     * The view is looked up again on every read, and the !! throws if it is read while no view is
     * attached.
     */
    private val toolbar: Toolbar get() = view!!.findViewById(R.id.toolbar)

    private val recyclerView: RecyclerView get() = view!!.findViewById(R.id.recyclerView)

    /**
     * from and notify are passed as injection parameters, so the view model gets the same values
     * as the screen.
     */
    private val viewModel: OrganizationCreateViewModel by injectViewModel { parametersOf(from, notify) }

    /**
     * Kept as a field so that the property collector updates the same adapter that is attached to
     * the list.
     */
    private val itemAdapter = ItemAdapter<DecoratedItem<*>>()

    // Once the first row is attached, stops listening and recycles the holder at position 0.
    private fun scrollToFirstOnLayout() {
        recyclerView.addOnChildAttachStateChangeListener(
            object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    // The listener removes itself first, so it acts only on the first child that
                    // attaches.
                    recyclerView.removeOnChildAttachStateChangeListener(this)
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(0)
                    // If position 0 has no holder yet, or its holder is not Recyclable, nothing
                    // happens.
                    if (viewHolder is Recyclable) {
                        viewHolder.recycle()
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) {
                }
            },
        )
    }
}
