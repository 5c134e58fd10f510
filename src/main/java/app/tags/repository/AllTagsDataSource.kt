/*
 * Keeps an in-memory list of tags for one property and turns it into list items after each change.
 * A full load replaces the list, a paged load appends to it, and tag update events for the same
 * property patch it by id. Every change ends in render, which sorts and rebuilds the items, emits
 * one list operation and updates the state flow. All changes to the list run inside operation or
 * loadOperation blocks.
 */
package app.tags.repository

import app.config.AppSettings
import app.coroutines.collectIn
import app.selection.UserSelectionRequest
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.parcel.ListState
import app.repository2.CustomTagRepository
import app.tag.ui.TagListItem
import co.quateto.core.model.TagsUpdateEvent
import com.belbero.model.properties.EntityType
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

class AllTagsDataSource(
    private val propertyId: TagPropertyId,
    parentJob: Job
) : ListDataSource<DecoratedItem<*>>(job = parentJob) {

    private val repository: CustomTagRepository by inject()
    private val localCache: AppSettings by inject()

    /**
     * Items are rebuilt from this list on each render rather than edited one by one.
     */
    private val tags = mutableListOf<Tag>()

    /**
     * Starts as LOADING and only render moves it to EMPTY or LIST, so a failed first load leaves
     * it at LOADING.
     */
    val state = MutableStateFlow(ListState.LOADING)

    init {
        UserSelectionRequest
            .events().collectIn(
                coroutineScope = listScope,
                action = { event ->
                    if (event is TagsUpdateEvent && event.propertyId == propertyId) operation {
                        tags.removeAll { t -> event.deleted.contains(t.id) }
                        // Updated tags are dropped here and re-added at the end, so each keeps one
                        // copy; buildItems then sorts them back into place.
                        tags.removeAll { t -> event.updated.any { t.id == it.id } }
                        tags.addAll(event.added)
                        tags.addAll(event.updated)
                        render()
                    }
                }
            )
    }

    override fun loadNext() =
        loadOperation(createLockForwardContext()) {
            // continue after the last tag item currently shown
            val cursor = (items.lastOrNull { it is TagListItem } as? TagListItem)?.itemTag?.id
            // Any non-success result is ignored, leaving tags, items and state unchanged.
            when (val result = repository.tagsByExcludedIds(cursor, propertyId, emptyList(), null, threshold)) {
                is LoadResult.Success -> {
                    tags.addAll(result.payload)
                    render()
                }

                else -> Unit
            }
        }

    override fun loadItems() = loadOperation(createLockAllContext()) {
        when (val result = repository.tagsByExcludedIds(null, propertyId, emptyList(), null, threshold)) {
            is LoadResult.Success -> {
                tags.clear()
                tags.addAll(result.payload)
                render()
            }

            else -> Unit
        }
    }


    private suspend fun buildItems(): List<DecoratedItem<*>> {
        // Ids 3, 7, 5 become 7, 5, 3.
        if (tags.size > 1) tags.sortWith(compareByDescending { it.id })
        // Falls back to UNKNOWN when the lookup returns null.
        val entityType = localCache.contactRepository.findByTagPropertyId(propertyId)?.entityType
            ?: EntityType.UNKNOWN
        return TagListItem.createItems(tags, entityType, false)
    }

    private suspend fun ListDataSource.ItemScope<DecoratedItem<*>>.render() {
        val oldList = items
        val newList = buildItems()
        append(
            when {
                // Checks run in order, so an empty old list always yields an insert at 0, even
                // when the new list is empty too.
                oldList.isEmpty() -> Operation.insert(newList, 0)
                oldList == newList -> Operation.empty()
                // Otherwise the whole list is replaced, anchored at the old first item with the
                // old size.
                newList.isEmpty() -> Operation.clear()
                else -> Operation.replace(
                    items = newList,
                    existing = oldList.first(),
                    previousPosition = oldList.size
                )
            }
        )
        state.value = if (newList.isEmpty()) ListState.EMPTY else ListState.LIST
    }
}
