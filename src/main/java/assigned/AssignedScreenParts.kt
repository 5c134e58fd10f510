package assigned

import adapter.ItemAdapter
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.parcel.ListState
import app.parcel.SelectionRecyclerView
import app.ui.binding.CoroutineViewBinder
import com.belbero.ui.views.EmptyView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IIdDistributor
import com.mikepenz.fastadapter.listeners.EventHook
import com.mikepenz.fastadapter.select.SelectExtension
import com.mikepenz.fastadapter.utils.AdapterPredicate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.registry.ScopeRegistry

/** The screen that picks new assignees, under the name AssignedScreen's add button opens. */
typealias AddAssignedScreen = SelectAssignedScreen

/** The list's load state ([AssignedDataSource.stateFlow]), as the screens read it. */
val AssignedDataSource.state: StateFlow<ListState> get() = stateFlow

/** The picker's list, query and apply action, under the names SelectAssignedScreen uses. */
val SelectAssignedViewModel.userList: AssignableUserListViewModel get() = selector
val SelectAssignedViewModel.query get() = searchQuery
fun SelectAssignedViewModel.applySelection() = openAssignDialog()

/** EmptyView's setters in the chained short form AssignedScreen uses. */
fun EmptyView.icon(icon: Int): EmptyView = setIconRes(icon)
fun EmptyView.title(title: Int): EmptyView = setTitleRes(title)
fun EmptyView.message(message: Int): EmptyView = setMessageRes(message)
fun EmptyView.action(text: Int, action: () -> Unit): EmptyView = setActionTextRes(text, action)

/** Adds an event hook to the adapter ([ItemAdapter.add]). */
operator fun <Item : DecoratedItem<*>> ItemAdapter<Item>.plusAssign(hook: EventHook<out Item>) {
    add(hook)
}

/** Koin's registry and root scope, in the getter form SelectAssignedScreen calls. */
@OptIn(KoinInternalApi::class)
fun Koin.getScopeRegistry(): ScopeRegistry = scopeRegistry
@OptIn(KoinInternalApi::class)
fun ScopeRegistry.getRootScope() = rootScope

/** [NavScreen.BinderScope.bindCustom] in the short form: binds [viewId] with the binder [create] makes. */
fun <V : android.view.View, B : CoroutineViewBinder<V>> NavScreen.BinderScope.bind(
    viewId: Int,
    create: (V, CoroutineScope) -> B,
    block: B.() -> Unit
): B = bindCustom(viewId, create, block)

/** Sets what a selection change of a row does ([SelectionRecyclerView.onItemClick]). */
fun SelectionRecyclerView.setOnItemClick(block: (DecoratedItem<*>, Boolean) -> Unit) {
    onItemClick = block
}

/**
 * Hands every item the adapter gets to [ids], which gives it its identifier if it has none yet.
 */
fun <Item : GenericItem> FastAdapter<Item>.setIdentifiable(ids: IIdDistributor<Item>) {
    registerAdapterDataObserver(object : androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            for (position in positionStart until positionStart + itemCount) getItem(position)?.let(ids::checkId)
        }
    })
}

/**
 * Runs [predicate] over every item (it selects or deselects them itself); with [fireEvent] false
 * the selection listener hears none of those changes.
 */
fun <Item : GenericItem> FastAdapter<Item>.select(predicate: AdapterPredicate<Item>, fireEvent: Boolean) {
    @Suppress("UNCHECKED_CAST")
    val extension = getExtension<SelectExtension<Item>>(SelectExtension::class.java)
    val listener = extension?.selectionListener
    if (!fireEvent) extension?.selectionListener = null
    recursive(predicate, false)
    extension?.selectionListener = listener
}

/** [SelectExtension.select] of one item of [adapter] at [position]. */
fun <Item : GenericItem> SelectExtension<Item>.selectItem(
    adapter: IAdapter<Item>, item: Item, position: Int, fireEvent: Boolean, considerSelectableFlag: Boolean
) = select(adapter, item, position, fireEvent, considerSelectableFlag)

/** [SelectExtension.deselect] of [item] at [position]. */
fun <Item : GenericItem> SelectExtension<Item>.deselectItem(item: Item, position: Int) = deselect(item, position)

/** A row's identifier. */
val DecoratedItem<*>.id: Long get() = identifier
