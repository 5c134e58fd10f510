/*
 * Supplies a paged list of tags for one tag property, built from repository results plus live
 * update events. loadItems clears and refills the shared tags list from the first page, while
 * loadNext appends the page after the last shown tag. Both, like the update-event handler, change
 * tags inside list operations and then call render. render rebuilds the items, picks a diff
 * operation against what is shown and publishes a ListState. searchQuery, selectedTags and status
 * are exposed as flows for callers to read and drive.
 */
package app.tags.repository

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import app.config.AppFeatures
import app.config.AppSettings
import app.coroutines.collectIn
import app.deals.list.LinkifyTextItem
import app.items3.ListDataSource as CoroutineListDataSource
import app.items3.DecoratedItem
import app.items3.Operation
import app.parcel.ListState
import app.repository2.CustomTagRepository
import app.tag.ui.TagListItem
import app.ui.NoUnderlineUrlSpan
import app.flow.await
import co.quateto.core.model.TagsUpdateEvent
import app.selection.UserSelectionRequest
import com.belbero.model.properties.EntityType
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject
import tags.R

/**
 * With ignoreExclusions set, tags in excludedIds are fetched and pre-selected rather than filtered
 * out by the repository.
 */
class AvailableTagsDataSource(
    private val propertyId: TagPropertyId,
    private val excludedIds: List<Long>,
    private val ignoreExclusions: Boolean,
    parentJob: Job,
) : CoroutineListDataSource<DecoratedItem<*>>(job = parentJob) {

    private val tagsRepository by inject<CustomTagRepository>()
    private val settings by inject<AppSettings>()
    private val context by inject<Context>()
    /**
     * Working copy of loaded tags; every mutation happens inside operation or loadOperation blocks
     * and is followed by render.
     */
    private val tags = mutableListOf<Tag>()

    val searchQuery = MutableStateFlow<String?>(null)
    val selectedTags = MutableStateFlow<Set<Tag>>(emptySet())
    val status = MutableStateFlow<ListState>(ListState.LOADING)

    /**
     * Search is active only from three characters on: "ab" is inactive, "abc" is active, and null
     * counts as empty.
     */
    private val isSearchActive get() = (searchQuery.value ?: "").length > 2

    init {
        // Only tag update events for this property are applied, in a fixed order: deletions, then
        // additions, then updated tags replace their copies by id.
        UserSelectionRequest.events().collectIn(listScope) { event ->
            if (event !is TagsUpdateEvent || event.propertyId != propertyId) return@collectIn
            operation {
                tags.removeAll { it.id in event.deleted }
                tags += event.added
                // Updated tags replace their old copies, excluded ones are skipped
                event.updated.filterNot { it.id in excludedIds }.apply {
                    tags.removeAll { tag -> any { it.id == tag.id } }
                    tags += this
                }
                render()
            }
        }
    }

    private suspend fun buildItems(): List<DecoratedItem<*>> {
        // Highest id first, sorted in place, so later renders see the same order.
        if (tags.size > 1) tags.sortByDescending { it.id }

        val items: List<DecoratedItem<*>> = TagListItem.createItems(
            list = tags,
            entityType = settings.contactRepository.findByTagPropertyId(propertyId)?.entityType
                ?: EntityType.UNKNOWN,
            isSelectable = true,
            selectedIds = selectedTags.value.map { it.id },
        )

        // The detached-tags notice follows the tags only when there is at least one tag item.
        return if (items.isNotEmpty()) {
            items + createDetachedNotice()
        } else {
            items
        }
    }

    private fun createDetachedNotice() = LinkifyTextItem(SpannedString(SpannableStringBuilder().apply {
        append(context.getString(R.string.detached_tags))
        append(" ")

        val textLink = context.getString(R.string.detached_tags_link)
        append(textLink)
        val tagUrl = "${AppFeatures.scheme}://tags/$propertyId"
        // Both spans cover just the link text; with a 20-character message, the space and a
        // 6-character link, length is 27 and the spans run from 21 to 27.
        setSpan(NoUnderlineUrlSpan(tagUrl), length - textLink.length, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        setSpan(StyleSpan(Typeface.BOLD), length - textLink.length, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }))

    private suspend fun ItemScope<DecoratedItem<*>>.render(emptyState: Boolean = false) {
        val oldItems = items
        val newItems = buildItems()

        // An empty list gets everything at once, equal lists need nothing, an empty result clears,
        // and otherwise the old items are replaced starting at the first and spanning their count.
        val operation = when {
            oldItems.isEmpty() -> Operation.replaceAll(newItems)
            oldItems == newItems -> Operation.empty()
            newItems.isEmpty() -> Operation.clear()
            else -> Operation.replace(newItems, oldItems.first(), oldItems.size)
        }
        append(operation)

        // emptyState marks an empty search whose name matches an existing tag, and it overrides
        // the usual empty or list state.
        status.value = if (emptyState) {
            ListState.EXISTS
        } else when {
            newItems.isEmpty() && isSearchActive -> ListState.EMPTY_SEARCH
            newItems.isEmpty() -> ListState.EMPTY
            else -> ListState.LIST
        }
    }

    override fun loadNext() = loadOperation(createLockBackwardContext()) {
        val excludedTagIds = if (ignoreExclusions) listOf() else excludedIds
        // The notice item is skipped, so the cursor is the last tag's id, or null before any tag
        // is shown.
        val anchorTag = (items.lastOrNull { it is TagListItem } as TagListItem?)?.itemTag

        val result = tagsRepository.tagsByExcludedIds(
            cursor = anchorTag?.id,
            id = propertyId,
            ids = excludedTagIds,
            query = searchQuery.value?.takeIf { it.length > 2 },
            limit = threshold,
        )
        // A failed next page is dropped without changing status, unlike loadItems, which reports
        // ERROR.
        if (result !is LoadResult.Success) return@loadOperation

        tags += result.payload

        if (ignoreExclusions) {
            // Adds the excluded tags found so far, keeping the selections made earlier.
            selectedTags.value += (tags.filter { it.id in excludedIds })
        }

        render()
    }

    public override fun loadItems() = loadOperation(createLockBackwardContext()) {
        val excludedTagIds = if (ignoreExclusions) listOf() else excludedIds

        val result = tagsRepository.tagsByExcludedIds(
            cursor = null,
            id = propertyId,
            ids = excludedTagIds,
            query = searchQuery.value?.takeIf { it.length > 2 },
            limit = threshold,
        )

        // An empty search result still tells whether a tag with that name exists
        if (result is LoadResult.Success && result.payload.isEmpty() && isSearchActive) {
            tags.clear()
            // The existence check always uses excludedIds, even when ignoreExclusions is set.
            val exists = tagsRepository
                .doesTagExist(propertyId, excludedIds, searchQuery.await())
                .data ?: false
            render(exists)
            return@loadOperation
        }

        if (result !is LoadResult.Success) {
            status.value = ListState.ERROR
            return@loadOperation
        }

        tags.clear()
        tags += result.payload

        if (ignoreExclusions) {
            // A full reload replaces the selection, whereas loadNext only adds to it.
            selectedTags.value = tags.filter { it.id in excludedIds }.toSet()
        }

        render()
    }

    override fun onDetached() {
        // Shows LOADING until the next render sets a state.
        status.value = ListState.LOADING
    }

}
