/*
 * Shows the deal filter form for one funnel as a list of field items, which come from a filter
 * view model created with the funnel id. Spinner, tag, submit and clear events go to that filter
 * view model. Submit passes its current state to the kanban view model and closes the screen. The
 * kanban view model comes from a Koin scope named after its class, and that scope is reused if it
 * already exists. A clear-filters button is added to or removed from the end of the list whenever
 * the state switches between filtered and unfiltered.
 */
package deals.kanban.filter

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectionParameters
import app.items3.DecoratedItem
import app.deals.Layouts
import app.deals.Strings
import app.deals.ViewIds
import app.deals.kanban2.DealsKanbanViewModel
import app.deals.list.ButtonItem
import app.attachment.field.SpinnerFieldItem
import app.attachment.field.TagsFieldItem
import app.filter3.SelectionFilter
import app.form.SubmitButtonItem
import app.navigation.NavScreen
import app.navigation.navigate
import app.parcel.PropertyListFlagParcel
import selectusers.SelectUsersFragment
import app.res.ColorIds
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import kotlinx.coroutines.flow.distinctUntilChanged
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import kotlinx.coroutines.flow.map

/**
 * The funnel id is written into args so that a screen rebuilt from its Bundle gets the same id
 * back.
 */
class FilterScreen(private val funnelId: Long) : NavScreen() {

    init {
        args.putLong("ARG_FUNNEL_ID", funnelId)
    }

    /**
     * Reads the key that init writes; if the key is missing, Bundle.getLong returns 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_FUNNEL_ID"))

    /**
     * This is resolved lazily, on first use from the submit handler, so the scope is looked up
     * only when a filter is applied.
     */
    private val viewModel: DealsKanbanViewModel by lazy {
        val key = DealsKanbanViewModel::class.java.name
        val owner = named(DealsKanbanViewModel::class.java.name)

        // Close the scope once this screen is destroyed, if it is created here
        if (getKoin().getScopeOrNull(key) == null) {
            // The null check runs before getOrCreateScope, so only the screen that creates the
            // scope registers the close; if another screen created it, this screen leaves the
            // scope open.
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(key)?.close()
                }
            })
        }
        // The class name is used both as the scope id and as the scope qualifier.
        getKoin().getOrCreateScope(key, owner)
            .get<DealsKanbanViewModel>(DealsKanbanViewModel::class, null, null)
    }

    /**
     * Receives funnelId as a Koin parameter; cancelAll runs after this screen is destroyed.
     */
    private val sharedViewModel: DealsFilterViewModel by lazy {
        val vm = getKoin()
            .get<DealsFilterViewModel>(DealsFilterViewModel::class, null) { parametersOf(funnelId) }
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                vm.cancelAll()
            }
        })
        vm
    }

    /**
     * Holds only the visible field items and the optional clear button; it sits inside the
     * FastAdapter built below.
     */
    private val adapter = ItemAdapter<DecoratedItem<*>>()

    override fun createBinder() = bindLayout(Layouts.dealsFilter) {
        bind<MaterialToolbar>(ViewIds.toolbar) {
            view.setNavigationOnClickListener {
                router.popCurrentController()
            }
        }
        bind<RecyclerView>(ViewIds.list) {
            // A spinner position is used as an index into these values, so spinner entries must
            // follow the enum's declaration order.
            val selectionFilters = SelectionFilter.values()

            view.apply {
                itemAnimator = null
                layoutManager = LinearLayoutManager(context)
                addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(
                    ContextCompat.getColor(context, ColorIds.DIVIDER)
                )

                val itemsAdapter = FastAdapter<DecoratedItem<*>>().apply {
                    // Both callbacks open the same property list on the root router, passing the
                    // field's property id and its current selected ids.
                    addEventHook(
                        TagsFieldItem.createBinder(
                            showTags = { field ->
                                val deeplink = PropertyListFlagParcel(
                                    field.property.toPropertyId(), -1L,
                                    field.selectedIds.value, true
                                )
                                navigateTo(deeplink, rootRouter)
                            },
                            addTags = { field ->
                                val deeplink = PropertyListFlagParcel(
                                    field.property.toPropertyId(), -1L,
                                    field.selectedIds.value, true
                                )
                                navigateTo(deeplink, rootRouter)
                            }
                        )
                    )
                    // Only the field with property id -2L is handled here; for any other field
                    // nothing changes and the hook receives false.
                    addEventHook(
                        SpinnerFieldItem.create<Any?> { field, position ->
                            val isUser = field.property.id == -2L
                            if (isUser) {
                                // ANY clears the participants; SELECTED opens a multi-select user
                                // picker preselected with the current participant ids; other
                                // values do nothing here.
                                when (selectionFilters[position]) {
                                    SelectionFilter.ANY -> {
                                        sharedViewModel.clearParticipants()
                                    }

                                    SelectionFilter.SELECTED -> {
                                        val screen = SelectUsersFragment(
                                            SelectionParameters.SelectMultiple(
                                                sharedViewModel.filterState.value.participants.map(User::id)
                                            )
                                        )
                                        rootRouter.navigate(screen)
                                        // It starts waiting for the picker's result after the
                                        // picker has been pushed.
                                        sharedViewModel.awaitParticipants()
                                    }

                                    else -> Unit
                                }
                                // The spinner index is updated even when the picker is later
                                // closed without choosing anyone.
                                field.selectedIndex.value = position
                            }
                            isUser
                        }
                    )
                    addEventHook(
                        SubmitButtonItem.create { _, _ ->
                            viewModel.applyFilter(sharedViewModel.filterState.value)
                            router.popCurrentController()
                        }
                    )
                    addEventHook(
                        ButtonItem.createBinding {
                            sharedViewModel.clearFilters()
                        }
                    )
                }
                adapter = itemsAdapter
                // Index 0 places the field items ahead of any other sub-adapter.
                itemsAdapter.addAdapter(0, this@FilterScreen.adapter)

                // Each emission replaces every item in the list, including a clear button added
                // earlier.
                collectFlow(sharedViewModel.fieldItems) { items ->
                    this@FilterScreen.adapter.set(items)
                }

                // distinctUntilChanged means the button logic runs only when the unfiltered flag
                // flips, not on every state change.
                collectFlow(
                    sharedViewModel.filterState.map { it.isUnfiltered() }.distinctUntilChanged()
                ) { unfiltered ->
                    val hasButton =
                        this@FilterScreen.adapter.adapterItems.any { it is ButtonItem }
                    if (hasButton && unfiltered) {
                        // Removes the last position, which is where the add branch places the
                        // button.
                        this@FilterScreen.adapter.remove(this@FilterScreen.adapter.adapterItemCount - 1)
                    } else if (!hasButton && !unfiltered) {
                        this@FilterScreen.adapter.add(
                            ButtonItem(Strings.clearFilters)
                                .setTopOffset(8)
                        )
                    }
                }
            }
        }
    }
}
