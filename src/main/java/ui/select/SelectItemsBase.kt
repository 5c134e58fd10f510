/*
 * Runs a searchable pick-list screen whose subclass supplies a SelectionStore, text resources and
 * the single- or multi-select mode. The binder wires a FastAdapter SelectExtension to the store so
 * that every selection change lands in the store's selectedModels flow. That flow then drives the
 * chip row and the submit button. The store's loadStateFlow decides whether the list, the progress
 * view or the empty text shows. Typed search text is trimmed, debounced and passed to the store's
 * setQuery.
 */
package ui.select

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import com.mikepenz.fastadapter.ISelectionListener
import app.coroutines.collectIn
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import app.navigation.NavScreen
import app.parcel.ListState
import app.ui.getColor
import app.ui.binding.bindShow
import app.ui.binding.text
import app.ui.binding.visibleIf
import co.quateto.core.ui.view.CenterSmoothScroller
import co.quateto.gap.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import com.mikepenz.fastadapter.select.SelectExtension

abstract class SelectItemsBase<Model>(bundle: Bundle) : NavScreen(bundle) {
    protected abstract val model: SelectionStore<Model>
    protected abstract fun getEmptyMessageRes(): Int
    protected abstract fun getSearchHintRes(): Int
    protected abstract val titleRes: Int
    protected abstract val isToolbarHidden: Boolean
    protected abstract val isMultiSelect: Boolean
    /**
     * The default returns null, which adds no chip at all, so chips only appear when a subclass
     * overrides this. Chips are also only built in multi-select mode.
     */
    protected open fun createChip(item: Model, parent: ChipGroup): Chip? = null
    protected abstract fun onItemsSelected(items: List<Model>): Boolean

    val viewCache1 = mutableMapOf<Int, View>()

    override fun clearViews() {
        viewCache1.clear()
    }


    val selectedItems get() = model.selectedModels

    /**
     * Raw text of the search field, kept in sync with it through the two-way text binding. It is
     * filtered at the end of the binder before it reaches the store.
     */
    private val searchQuery: MutableStateFlow<String> = MutableStateFlow("")

    /**
     * Takes a snapshot of the current selection and does nothing when it is empty. Otherwise it
     * hands a list copy of the selection to the subclass.
     */
    private fun submitSelected() {
        val selected = model.selectedModels.value
        if (selected.isEmpty()) return
        onItemsSelected(selected.toList())
    }

    override fun createBinder() = createLayoutBinder(LayoutIds.selectItems) {
        bindView<MaterialToolbar>(Ids.toolbar) {
            // A hidden toolbar gets neither a title nor a back handler, and is set to GONE below.
            if (!isToolbarHidden) {
                view
                    .setTitle(titleRes)
                view.setNavigationOnClickListener {
                    router.popCurrentController()
                }
            }
            view.visibility = if (!isToolbarHidden) View.VISIBLE else View.GONE
        }
        bindView<EditText>(Ids.searchField) {
            view.setHint(getSearchHintRes())

            text(searchQuery, true)
        }
        bindView<RecyclerView>(Ids.recyclerView) {
            val recyclerView = view
            val layoutManager = LinearLayoutManager(recyclerView.context)
            // With no item animator, list updates from the store redraw without change animations.
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = layoutManager
            val divider = ListItemDecoration(
                context = recyclerView.context,
                dividerColor = R.color.divider.getColor(recyclerView.context)
            )
            recyclerView.addItemDecoration(
                divider
            )

            val adapter = ItemAdapter<DecoratedItem<*>>()

            // Selection starts on long click. The listener copies each change into the store and
            // ignores rows that are not SelectableItem, so the store holds the selection that the
            // chips and the submit button read.
            val selectExtension = SelectExtension(adapter).apply {
                selectOnLongClick = true
                multiSelect = isMultiSelect
                selectionListener = object : ISelectionListener<DecoratedItem<*>> {
                    override fun onSelectionChanged(item: DecoratedItem<*>, selected: Boolean) {
                        if (item !is SelectableItem<*>) return
                        @Suppress("UNCHECKED_CAST")
                        if (selected)
                            model.addSelected(item.model as Model)
                        else model.removeSelected(item.model as Model)
                    }

                }
            }
            adapter.addExtension(selectExtension)
            // Long clicks are always consumed
            adapter.onLongClickListener = { _, _, _, _ ->
                true
            }

            // Single-select lists get toggle hooks instead of the default selectable hooks.
            if (isMultiSelect) adapter.addEventHooks(SelectableItem.defaultHooks())
            else adapter.addEventHooks(SelectableItem.toggleHooks())

            // The store is given the recycler view and adapter before the adapter is set on the
            // view.
            model.attach(
                recyclerView, adapter
            )
            recyclerView.adapter = adapter
            visibleIf(model.loadStateFlow) { it == ListState.LIST }
        }
        bindView<View>(Ids.progress) {
            visibleIf(model.loadStateFlow) {
                it == ListState.LOADING
            }
        }
        bindView<ChipGroup>(Ids.chipGroup) {
            if (!isMultiSelect) return@bindView
            val smoothScroller = CenterSmoothScroller(context)
            collectFlow(model.selectedModels) { currentChips ->
                val chipGroup = view
                // Chips are matched to models by their tag. For example, with chips tagged A and B
                // and a selection of B and C, chip A is removed and a chip for C is added, while
                // chip B is left in place.
                val existingItems = (chipGroup.children.map { it.tag }).toList()
                val itemsToRemove = existingItems - currentChips
                val itemsToAdd = currentChips.filter { !existingItems.contains(it) }
                itemsToRemove.forEach { item ->
                    val itemIndex = chipGroup.children.indexOfFirst { it.tag == item }
                    chipGroup.removeViewAt(itemIndex)
                }

                itemsToAdd.forEach { item ->
                    val newChip = createChip(item, chipGroup)
                    if (newChip != null) {
                        newChip.setOnClickListener {
                            // A chip click smooth-scrolls the list toward its model. A position of
                            // -1 means the model is not in the current list, so the list does not
                            // move.
                            val itemPosition = model.positionOf(item)
                            if (itemPosition != -1) {
                                smoothScroller.targetPosition = itemPosition
                                rootView?.findViewById<RecyclerView>(Ids.recyclerView)?.layoutManager?.startSmoothScroll(
                                    smoothScroller
                                )
                            }
                        }
                        // Keeps the last child of the group at the end
                        chipGroup.addView(newChip, chipGroup.childCount - 1)
                    }
                }

            }
            visibleIf(model.loadStateFlow) { it == ListState.LIST }

        }
        bindView<TextView>(Ids.emptyText) {

            view.setText(getEmptyMessageRes())
            // One message covers both an empty list and an empty search result.
            visibleIf(model.loadStateFlow) { list -> list == ListState.EMPTY || list == ListState.EMPTY_SEARCH }

        }

        // Without the toolbar there is no submit button, so submitting relies on the subclass.
        if (!isToolbarHidden) {
            bindView<FloatingActionButton>(Ids.submitButton) {
                // Multi-select shows the button for any non-empty selection, and single-select
                // shows it only for exactly one item. For example, two selected items keep it
                // hidden in single-select mode.
                bindShow(model.selectedModels.map {
                    if (isMultiSelect) it.isNotEmpty()
                    else it.size == 1
                })
                // The screen pops even when submitSelected returned early on an empty selection.
                view.setOnClickListener {
                    submitSelected()
                    router.popCurrentController()
                }
            }
        }
        // Queries shorter than three characters search for everything
        searchQuery.map {
            if (it.length > 2) it else ""
        }.debounce(800).distinctUntilChanged().collectIn(mainScope) {
            model.setQuery(it)
        }

    }

}
