package ui.select

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import adapter.ModelItem
import adapter.SelectionListener
import app.coroutines.collectIn
import app.items3.ListItemDecoration
import app.items3.attach
import app.navigation.NavScreen
import app.parcel.ListState
import app.res.Colors
import app.ui.getColor
import app.ui.binding.bindShow
import app.ui.binding.text
import app.ui.binding.visibleIf
import co.quateto.core.ui.view.CenterSmoothScroller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import selection.SelectExtension

/**
 * Lists the models of a SelectionStore and keeps the store's selection in step with the row
 * selection.
 */
abstract class SelectItemsBase<Model>(bundle: Bundle) : NavScreen(bundle) {
    protected abstract fun getModel(): SelectionStore<Model>
    protected abstract fun getEmptyMessageRes(): Int
    protected abstract fun getSearchHintRes(): Int
    protected abstract fun getTitleRes(): Int
    protected abstract fun isToolbarHidden(): Boolean
    protected abstract fun isMultiSelect(): Boolean
    protected open fun createChip(item: Model, parent: ChipGroup): Chip? = null
    protected abstract fun onItemsSelected(items: List<Model>): Boolean

    val viewCache1 = mutableMapOf<Int, View>()

    override fun clearViews() {
        viewCache1.clear()
    }


    fun getSelectedItems() = getModel().getSelectedModels()

    private val searchQuery: MutableStateFlow<String> = MutableStateFlow("")

    private fun submitSelected() {
        val selected = getModel().getSelectedModels().value
        // An empty selection never reaches onItemsSelected, and its Boolean result is ignored.
        if (selected.isEmpty()) return
        onItemsSelected(selected.toList())
    }

    override fun createBinder() = createLayoutBinder(LayoutIds.selectItems) {
        bindView(Ids.toolbar) {
            if (!isToolbarHidden()) {
                (getView() as MaterialToolbar)
                    .setTitle(getTitleRes())
                (getView() as MaterialToolbar).setNavigationOnClickListener {
                    router.back()
                }
            }
            getView().visibility = if (!isToolbarHidden()) View.VISIBLE else View.GONE
        }
        bindView(Ids.searchField) {
            (getView() as EditText).setHint(getSearchHintRes())

            text(searchQuery, true)
        }
        bindView(Ids.recyclerView) {
            val recyclerView = getView() as RecyclerView
            val layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = layoutManager
            val divider = ListItemDecoration(
                context = recyclerView.context,
                color = getColor(Colors.divider, recyclerView.context)
            )
            recyclerView.addItemDecoration(
                divider
            )

            val adapter = ItemAdapter<ModelItem<*>>()

            val selectExtension = SelectExtension(adapter).apply {
                selectOnLongClick = true
                deselectOthers = isMultiSelect()
                selectionListener = object : SelectionListener<ModelItem<*>> {
                    override fun onSelectionChanged(item: ModelItem<*>, selected: Boolean) {
                        // Only SelectableItem rows change the store; other row types are ignored.
                        if (item !is SelectableItem<*>) return
                        @Suppress("UNCHECKED_CAST")
                        if (selected)
                            getModel().addSelected(item.model as Model)
                        else getModel().removeSelected(item.model as Model)
                    }

                }
            }
            adapter.addExtension(selectExtension)
            // Long clicks are always consumed
            adapter.onLongClickListener = { _, _, _, _ ->
                true
            }

            if (isMultiSelect()) adapter.registerItemType(SelectableItem.multiSelectType())
            else adapter.registerItemType(SelectableItem.singleSelectType())

            getModel().attach(
                recyclerView, adapter
            )
            recyclerView.adapter = adapter
            visibleIf(getModel().getListState()) { it == ListState.LIST }
        }
        bindView(Ids.progress) {
            visibleIf(getModel().getListState()) {
                it == ListState.LOADING
            }
        }
        bindView(Ids.chipGroup) {
            // In single-select mode no chips are made, and the visibility binding below is never
            // applied.
            if (!isMultiSelect()) return@bindView
            val smoothScroller = CenterSmoothScroller(context)
            collectFlow(getModel().getSelectedModels()) { currentChips ->
                val chipGroup = getView() as ChipGroup
                // Chips are matched to selected models by tag, so each chip's tag must equal its
                // model. With chips tagged [A, B] and selection [B, C], A is removed and C is
                // added.
                val existingItems = (chipGroup.children.map { it.tag }).toList()
                val itemsToRemove = existingItems - currentChips
                val itemsToAdd = currentChips.filter { !existingItems.contains(it) }
                itemsToRemove.forEach { item ->
                    val itemIndex = chipGroup.children.indexOfFirst { it.tag == item }
                    chipGroup.removeViewAt(itemIndex)
                }

                itemsToAdd.forEach { item ->
                    val newChip = createChip(item, chipGroup)
                    // The default createChip returns null, so no chips appear unless a subclass
                    // overrides it.
                    if (newChip != null) {
                        newChip.setOnClickListener {
                            val itemPosition = getModel().positionOf(item)
                            // A position of -1 means the model has no row in the list, and the
                            // click does nothing.
                            if (itemPosition != -1) {
                                // One scroller is shared by all chips; its target is reset on
                                // every click.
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
            visibleIf(getModel().getListState()) { it == ListState.LIST }

        }
        bindView(Ids.emptyText) {

            (getView() as TextView).setText(getEmptyMessageRes())
            visibleIf(getModel().getListState()) { list -> list == ListState.EMPTY || list == ListState.EMPTY_SEARCH }

        }

        // Without the toolbar the submit button gets no binding or click handler.
        if (!isToolbarHidden()) {
            bindView(Ids.submitButton) {
                // Single-select shows the button only with exactly one model selected;
                // multi-select shows it with one or more.
                bindShow(getModel().getSelectedModels().map {
                    if (isMultiSelect()) it.isNotEmpty()
                    else it.size == 1
                })
                getView().setOnClickListener {
                    submitSelected()
                    // Navigates back even when the selection is empty, since submitSelected then
                    // returns without calling onItemsSelected.
                    router.back()
                }
            }
        }
        // Queries shorter than three characters search for everything
        searchQuery.map {
            if (it.length > 2) it else ""
        }.debounce(800).distinctUntilChanged().collectIn(getMainScope()) {
            getModel().setQuery(it)
        }

    }

}
