/*
 * Keeps the tags attached to one entity under one tag property. It loads them once at start,
 * merges tag update events from other screens, and detaches tags on request. The tags, property
 * and loading flows hold the state, and filters derives list items from tags. A detach goes to the
 * repository unless entityId is -1, then updates tags and posts an event; failures reach the UI
 * through detachEvents.
 */
package app.tags.attached

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.config.AppSettings
import app.coroutines.collectIn
import app.selection.UserSelectionRequest
import app.flow.await
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.CustomTagRepository
import app.tag.ui.TagListItem
import app.ui3.ToastMessage
import co.quateto.core.model.TagsUpdateEvent
import com.belbero.model.properties.Property
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class AttachedTagsViewModel(
    private val propertyId: TagPropertyId,
    private val entityId: Long,
    initialIds: List<Long>,
) : TaggedCoroutineHost() {

    // Both dependencies are resolved lazily from the component's dependency scope
    private val propertyRepository: AppSettings by inject()
    private val tagRepository: CustomTagRepository by inject()

    val tags = MutableStateFlow<List<Tag>>(emptyList())
    /**
     * The lambda runs only when collected, after construction, so reading property, declared
     * below, works; each tags change rebuilds the items.
     */
    val filters: Flow<List<DecoratedItem<*>>> = tags.map {
        TagListItem.createItems(it, property.await().entityType)
    }
    val property = MutableStateFlow<Property?>(null)
    val loading = MutableStateFlow(true)

    val detachEvents = MutableSharedFlow<RequestResult>()

    init {
        scope.launch {
            property.value = propertyRepository.contactRepository.findByTagPropertyId(propertyId)
            val response = tagRepository.tagsByIds(propertyId, initialIds)
            // A response without data leaves an empty list; loading turns false only after both
            // property and tags are set.
            tags.value = response.data ?: emptyList()
            loading.value = false
        }

        UserSelectionRequest.events().collectIn(scope) { event ->
            when (event) {
                is TagsUpdateEvent -> if (event.propertyId == propertyId) {
                    // Merge order: drop detached tags by equality and deleted ids, append
                    // attached, swap in updated tags only where their id is already present, then
                    // sort by descending id. Example: [5, 3] with deleted 3, attached 7 and
                    // updated 5 goes [5], [5, 7], [7, 5], sorted [7, 5].
                    tags.update { old ->
                    val current = old.toMutableList()
                    current.removeAll(event.detached)
                    current.removeAll { event.deleted.contains(it.id) }

                    current.addAll(event.attached)

                    event.updated.forEach {
                        if (current.removeAll { tag -> tag.id == it.id }) {
                            current.add(it)
                        }
                    }

                    if (current.size > 1) {
                        current.sortByDescending { it.id }
                    }

                    current
                    }
                }
                else -> {

                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher and, through NonCancellable, is not cancelled with the scope, so a
     * started edit and its follow-up still finish.
     */
    fun detachTag(tag: Tag) = scope.launch(Dispatchers.IO + NonCancellable) {
        if (entityId == -1L) {
            tags.update { it - tag }
            UserSelectionRequest.post(
                TagsUpdateEvent(propertyId, detached = listOf(tag))
            )
        } else {
            val prop = property.await()
            // Sends the whole remaining id list, current ids minus this tag's id, not only the
            // removed one.
            val result = tagRepository.editTags(prop, tags.await().map { it.id } - tag.id, entityId)
            when (result) {
                is LoadResult.Success -> {
                    AnalyticsTracker.track(
                        AnalyticsEvent.TAGS_CHANGED,
                        mapOf("type" to property.await().entityType.analyticsName)
                    )

                    // The local list changes only after the repository accepts the edit; a failure
                    // leaves it unchanged and shows a toast.
                    tags.update { it - tag }
                    UserSelectionRequest.post(
                        TagsUpdateEvent(propertyId, detached = listOf(tag))
                    )
                }
                is LoadResult.Failure -> detachEvents.emit(ToastMessage(text = result.message))
                else -> Unit
            }
        }
    }
}
