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
import app.navigation.pushScreen
import app.parcel.PropertyListFlagParcel
import selectusers.SelectUsersFragment
import app.res.ListResources
import kotlinx.coroutines.flow.g_2
import kotlinx.coroutines.flow.map

/**
 * Edits the deal filter for one funnel. Submitting writes the filter back to the kanban view
 * model.
 */
class FilterScreen(private val funnelId: Long) : NavScreen() {

    /**
     * Bundle.getLong gives 0 when the funnel key is missing.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_FUNNEL_ID"))

    private val viewModel: DealsKanbanViewModel by lazy {
        val key = DealsKanbanViewModel::class.java.name
        val owner = fr.b_2.b(DealsKanbanViewModel::class.java.name)

        // Close the scope once this screen is destroyed, if it is created here
        if (c0().h(key) == null) {
            l(object : v9.d_2.e_2() {
                override fun k(controller: v9.d_2) {
                    c0().h(key)?.e()
                }
            })
        }
        c0().f(key, owner)
            .g(DealsKanbanViewModel::class, null, null) as DealsKanbanViewModel
    }

    private val sharedViewModel: DealsFilterViewModel by lazy {
        val vm = c0().i().d()
            .g(DealsFilterViewModel::class, null) { er.b_2.b(funnelId) } as DealsFilterViewModel
        // Stops the filter view model's pending work when this screen is destroyed.
        l(object : v9.d_2.e_2() {
            override fun k(controller: v9.d_2) {
                vm.cancelAll()
            }
        })
        vm
    }

    private val adapter = jh.b_2<DecoratedItem<*>>()

    override fun createBinder() = bindLayout(Layouts.dealsFilter) {
        bind<MaterialToolbar>(ViewIds.toolbar) {
            view.setNavigationOnClickListener {
                this@FilterScreen.N()?.K()
            }
        }
        bind<RecyclerView>(ViewIds.list) {
            // Spinner positions index this array directly, so the spinner entries must follow the
            // constant order.
            val selectionFilters = SelectionFilter.values()

            view.apply {
                itemAnimator = null
                layoutManager = LinearLayoutManager(context)
                i(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(
                    androidx.core.content.a_2.d(context, ListResources.divider)
                )

                val itemsAdapter = ih.b_2<DecoratedItem<*>>().apply {
                    S(
                        TagsFieldItem.create(
                            onToggle = { field ->
                                val deeplink = PropertyListFlagParcel(
                                    field.property.toPropertyId(), -1L,
                                    field.selectedIds.value, true
                                )
                                navigateTo(deeplink, rootRouter)
                            },
                            onRemove = { field ->
                                val deeplink = PropertyListFlagParcel(
                                    field.property.toPropertyId(), -1L,
                                    field.selectedIds.value, true
                                )
                                navigateTo(deeplink, rootRouter)
                            }
                        )
                    )
                    S(
                        SpinnerFieldItem.create { field, position ->
                            val isUser = field.property.id == -2L
                            if (isUser) {
                                when (selectionFilters[position]) {
                                    SelectionFilter.ANY -> {
                                        sharedViewModel.clearParticipants()
                                    }

                                    // Opens the user picker with the current participants
                                    // preselected, then waits for the chosen users.
                                    SelectionFilter.SELECTED -> {
                                        val screen = SelectUsersFragment(
                                            SelectionParameters.SelectMultiple(
                                                sharedViewModel.filterState.value.participants.map(User::id)
                                            )
                                        )
                                        rootRouter.pushScreen(screen)
                                        sharedViewModel.awaitParticipants()
                                    }

                                    else -> Unit
                                }
                                // The spinner index changes only for the participant field.
                                field.selectedIndex.value = position
                            }
                            isUser
                        }
                    )
                    S(
                        SubmitButtonItem.create { _, _ ->
                            viewModel.setFilter(sharedViewModel.filterState.value)
                            this@FilterScreen.N().K()
                        }
                    )
                    S(
                        ButtonItem.create {
                            sharedViewModel.clearFilters()
                        }
                    )
                }
                adapter = itemsAdapter
                itemsAdapter.R(0, this@FilterScreen.adapter)

                collectFlow(sharedViewModel.fieldItems) { items ->
                    this@FilterScreen.adapter.z(items)
                }

                collectFlow(
                    g_2.k(sharedViewModel.filterState.map { it.isUnfiltered() })
                ) { unfiltered ->
                    val hasButton =
                        this@FilterScreen.adapter.h().any { it is ButtonItem }
                    // Adds the clear-filters button while any filter is set and removes it when
                    // none is. The hasButton check keeps it from being added twice or removed when
                    // absent.
                    if (hasButton && unfiltered) {
                        this@FilterScreen.adapter.remove(this@FilterScreen.adapter.f() - 1)
                    } else if (!hasButton && !unfiltered) {
                        this@FilterScreen.adapter.o(
                            ButtonItem(Strings.clearFilters)
                                .setTopOffset(8)
                        )
                    }
                }
            }
        }
    }
}
