/*
 * Loads the tag property for propertyId when created and stores it in propertyState. It exposes
 * the chosen tags through the AvailableTagsDataSource in state. attachTags saves the excluded ids
 * plus the selected ids through the repository, then posts a TagsUpdateEvent and emits a close
 * action. On failure it emits a toast. sendTags only posts the event and closes, with no
 * repository call.
 */
package app.tags.available

import co.quateto.core.model.TagsUpdateEvent
import com.belbero.model.properties.Property
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.selection.UserSelectionRequest
import app.config.AppSettings
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.CustomTagRepository
import app.tags.repository.AvailableTagsDataSource
import app.ui3.CloseAction
import app.ui3.ToastMessage
import app.flow.await as awaitFirst
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

class AvailableTagsViewModel(
    private val propertyId: TagPropertyId,
    private val accountId: Long,
    private val excludedIds: List<Long>,
    private val attaching: Boolean
) : TaggedCoroutineHost() {
    private val tagRepositoryInternal by inject<AppSettings>()
    private val tagsService by inject<CustomTagRepository>()
    /**
     * Holds null until the lookup started in init sets it; attachTags reads it through awaitFirst.
     */
    private val propertyState: MutableStateFlow<Property?> = MutableStateFlow(null)
    val events = MutableSharedFlow<RequestResult>()
    val state =
        AvailableTagsDataSource(propertyId, excludedIds, attaching, job)

    init {
        scope.launch {
            val property =
                tagRepositoryInternal.contactRepository.findByTagPropertyId(propertyId)
            propertyState.value = property
        }
    }

    /**
     * NonCancellable keeps the edit, analytics and emitted events running even if the caller's
     * coroutine is cancelled midway.
     */
    suspend fun attachTags() = withContext(Dispatchers.IO + NonCancellable) {
        val tags: Set<Tag> = state.selectedTags.awaitFirst()
        val property = propertyState.awaitFirst()
        // Saved list is excludedIds followed by selected ids, e.g. excludedIds [1, 2] and selected
        // tag 5 give [1, 2, 5].
        val updatedTagIds = excludedIds + tags.map { it.id }
        when (val result = tagsService.editTags(property, updatedTagIds, accountId)) {
            is LoadResult.Success -> {
                AnalyticsTracker.track(
                    AnalyticsEvent.TAGS_CHANGED,
                    mapOf(
                        "type" to propertyState.awaitFirst().entityType.analyticsName
                    )
                )
                // Shadows the selected set with copies whose count is one higher, e.g. 3 becomes
                // 4; this happens only after a successful edit.
                val tags = tags.map { tag -> tag.copy(count = tag.count + 1) }
                UserSelectionRequest.post(
                    TagsUpdateEvent(
                        propertyId = propertyId,
                        attached = tags
                    )
                )
                events.emit(CloseAction)
            }

            is LoadResult.Failure -> {
                // The dialog stays open on failure; only a toast with the result's message is
                // emitted.
                events.emit(ToastMessage(text = result.message))
            }
            else -> Unit
        }
    }

    suspend fun sendTags() = withContext(Dispatchers.IO + NonCancellable) {
        val tags = state.selectedTags.awaitFirst()
        // When not attaching, the tags are reported as added with their usage count increased;
        // when attaching, they are reported as created instead.
        val tagsToAddUsage = if (attaching) null else tags.map {
            it.copy(count = it.count + 1)
        }
        val event = TagsUpdateEvent(
            propertyId = propertyId,
            attached = tagsToAddUsage ?: emptyList(),
            selected = if (attaching) tags.toList() else null
        )
        // The event is posted before CloseAction so it goes out before the screen is asked to
        // close.
        UserSelectionRequest.post(event)
        events.emit(CloseAction)
    }

}
