/*
 * Lets the user pick users for the assignment described by an AssignedDeeplink, with every view
 * bound to a SelectAssignedViewModel that is created on first use. The user list, its load state
 * and the selected users all come as flows from viewModel.userList. The recycler, chip group,
 * progress indicator, empty view and floating button each observe those flows. Taps on list items
 * and chip close actions only call setSelected, and the selected-users flow then updates both the
 * adapter's selection and the chips. The floating button applies the selection and pops the
 * screen.
 */
package assigned

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.mikepenz.fastadapter.IAdapter
import binding.bindShow
import binding.text
import binding.visibility
import com.bluelinelabs.conductor.Controller
import extensions.bindUserChip
import extensions.setEmptyState
import extensions.setNavigationClickListener
import app.items3.DecoratedItem
import app.items3.attach
import app.parcel.ListState
import app.parcel.SelectionRecyclerView
import app.navigation.NavScreen
import org.koin.core.parameter.parametersOf
import com.mikepenz.fastadapter.utils.AdapterPredicate
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belbero.ui.views.EmptyView
import co.quateto.core.model.SelectableUser
import co.quateto.core.ui.view.CenterSmoothScroller
import kotlinx.coroutines.flow.map

/**
 * The deeplink is put in the arguments bundle under "responsible_deeplink", which is the key the
 * bundle constructor reads to rebuild the screen.
 */
class SelectAssignedScreen(private val deeplink: AssignedDeeplink) : NavScreen(
    Bundle().apply {
        putParcelable("responsible_deeplink", deeplink)
    }
) {
    // If the bundle has no deeplink, the screen falls back to id -1 with AssignedType.CLIENT.
    constructor(bundle: Bundle) : this(
        bundle.getParcelable<AssignedDeeplink>("responsible_deeplink") ?: AssignedDeeplink(-1L, AssignedType.CLIENT)
    )

    // Resolved from the Koin root scope with the deeplink as its parameter, so the lifecycle
    // listener is added only once something first reads viewModel.
    private val viewModel: SelectAssignedViewModel by lazy {
        val viewModel = getKoin().getScopeRegistry().getRootScope().get<SelectAssignedViewModel>(
            SelectAssignedViewModel::class,
            null
        ) { parametersOf(deeplink) }
        // The view model is released together with this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.cancelAll()
            }
        })
        viewModel
    }

    override fun createBinder() = bindLayout(R.layout.c) {
        bind<Toolbar>(R.id.p) {
            view.setTitle(R.string.q)
            setNavigationClickListener {
                getRouter().popController(this@SelectAssignedScreen)
            }
        }
        // The binder is kept so that chip clicks further down can find adapter positions and
        // scroll the recycler.
        val recyclerBinder = bind(R.id.h, ::SelectionRecyclerView) {
            // Items get their identifiers from SelectableUserItem, so ids built with idOf in the
            // selection sync and the chip scroll match the adapter's items.
            adapter.setIdentifiable(SelectableUserItem.idProvider())
            // A click only updates the view model; the adapter's selection is then corrected by
            // the selectedUsers collector below.
            setOnItemClick { item, selected ->
                if (item is SelectableUserItem) {
                    viewModel.userList.setSelected(item.user, selected)
                }
            }
            viewModel.userList.attach(view, adapter)

            // The list is shown only in the LIST state.
            visibility(viewModel.userList.state.map {
                it == ListState.LIST
            })

            viewModel.userList.selectedUsers.collectFlow { users ->
                val ids = users.map { SelectableUserItem.idOf(it) }
                // Brings the adapter's selection in line with the selected users
                adapter.select(object : AdapterPredicate<DecoratedItem<*>> {
                    override fun apply(
                        lastParentAdapter: IAdapter<DecoratedItem<*>>,
                        lastParentPosition: Int,
                        item: DecoratedItem<*>,
                        position: Int
                    ): Boolean {

                        // For example, with selected ids {5, 9}, an unselected item 5 gets
                        // selected here and a selected item 7 gets deselected by the next check.
                        if (ids.contains(item.id) && !item.isSelected) {
                            selectionExtension.selectItem(lastParentAdapter, item, position, false, false)
                        }

                        if (!ids.contains(item.id) && item.isSelected) {
                            selectionExtension.deselectItem(item, position)
                        }

                        // Returns false for every item, so adapter.select picks nothing itself;
                        // all changes come from the two calls above.
                        return false
                    }
                }, fireEvent = false)
            }
        }
        // Visible in every state except LOADING and ERROR, so EMPTY and EMPTY_SEARCH still show
        // it.
        bind<View>(R.id.i) {
            visibility(viewModel.userList.state.map {
                it != ListState.LOADING && it != ListState.ERROR
            })
        }
        bind<ChipGroup>(R.id.c) {
            val context = view.context
            val scroller = CenterSmoothScroller(context)

            // Chips are reused by position: child i is rebound to user i, and a new Chip is made
            // only when there is no child there or the child is not a Chip.
            viewModel.userList.selectedUsers.collectFlow { users: List<SelectableUser> ->
                var i = 0
                for (user in users) {
                    val chip = view.getChildAt(i) as? Chip ?: Chip(this@bindLayout.context)

                    val checkbox = chip.bindUserChip(user, {
                        viewModel.userList.setSelected(user, false)
                    }, {
                        // getPosition gives -1 when the user's item is not in the adapter, and
                        // then no scroll happens.
                        val index =
                            recyclerBinder.adapter.getPosition(SelectableUserItem.idOf(user))
                        if (index != -1) {
                            scroller.setTargetPosition(index)
                            recyclerBinder.view.layoutManager?.startSmoothScroll(
                                scroller
                            )
                        }
                    })

                    // Only views without a parent are added, so reused children are not inserted
                    // twice.
                    if (checkbox.parent == null) {
                        view.addView(checkbox, i)
                    }
                    i++
                }

                // Extra chips are removed from the end; with 5 children and 3 users, the 2 views
                // from index 3 on are removed.
                if (view.childCount > users.size) {
                    view.removeViews(users.size, view.childCount - users.size)
                }
            }
        }
        bind<EditText>(R.id.j) {
            view.setHint(R.string.k)
            text(viewModel.query, true)
        }
        bind<FloatingActionButton>(R.id.d) {
            // Shown only while at least one user is selected.
            bindShow(viewModel.userList.selectedUsers
                .map { it.isNotEmpty() })

            view.setOnClickListener {
                // The selection is applied before the screen is popped.
                viewModel.applySelection()
                getRouter().popController(this@SelectAssignedScreen)
            }
        }
        bind<CircularProgressIndicator>(R.id.g) {
            // The indicator is shown only in the LOADING state and hidden in all others.
            viewModel.userList.state.collectFlow {
                if (it == ListState.LOADING) {
                    view.show()
                } else {
                    view.hide()
                }
            }
        }
        bind<EmptyView>(R.id.e) {
            viewModel.userList.state.collectFlow {
                // Visible for EMPTY, ERROR and EMPTY_SEARCH; in every other state it is hidden and
                // the when below does nothing.
                view.visibility = if (it == ListState.EMPTY || it == ListState.ERROR || it == ListState.EMPTY_SEARCH) View.VISIBLE else View.GONE

                when (it) {
                    ListState.EMPTY -> {
                        view.setIconRes(R.drawable.c)
                            .setTitleRes(R.string.m)
                            .setMessageRes(R.string.l)
                    }

                    ListState.ERROR -> {
                        view.setIconRes(R.drawable.e)
                            .setTitleRes(R.string.p)
                            .setMessageRes(R.string.o)
                            .setActionTextRes(R.string.n) {
                                // Retry reloads the list with the current value of the query bound
                                // to the search field.
                                viewModel.userList.reload(viewModel.query.value)
                            }
                    }

                    ListState.EMPTY_SEARCH -> {
                        view.setEmptyState()
                    }

                    else -> {
                    }
                }
            }
        }
    }
}
