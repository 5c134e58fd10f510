/*
 * Holds the state of a screen that creates a new tag or edits an existing one under a tag
 * property. The init block loads the tag and the colour list off the main thread, builds a name
 * field and a colour field, and publishes them to properties. It then sets loading to false, which
 * switches the title. For an existing tag, every field change is saved at once through watchField
 * and saveTag. For a new tag, createTag reads the current field values when called. Results reach
 * the UI through messages, and tag changes are broadcast with UserSelectionRequest.post.
 */
package app.tags.screen

import android.content.Context

import co.quateto.core.model.TagRequest
import co.quateto.core.model.TagsUpdateEvent

import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.config.AppSettings
import app.selection.UserSelectionRequest
import app.feed.item.ButtonItem
import app.items3.DecoratedItem
import app.attachment.field.ColorFieldItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.ValueField
import app.attachment.field.VisibilityProvider
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.CustomTagRepository
import app.repository2.FunnelRepository
import app.ui3.BackAction
import app.ui3.CloseAction
import app.ui3.ToastMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.koin.core.component.inject

import tags.R

import kotlin.random.Random

/**
 * A tagId of -1 marks a new tag, and every branch below checks for that value.
 */
class TagViewModel(
    private val propertyId: TagPropertyId,
    private val tagId: Long,
    private val defaultName: String
) : TaggedCoroutineHost() {
    /**
     * Used only in init to load the colour list for the colour field.
     */
    private val tagStore: FunnelRepository by inject()
    private val tagRepository: CustomTagRepository by inject()
    /**
     * Used only in createTag, to find the entity type sent with the analytics event.
     */
    private val colorRepository: AppSettings by inject()

    private val context: Context by inject()

    /**
     * Empty until init finishes and then replaced once with the built field list; createTag and
     * saveTag search it by item type.
     */
    val properties = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())
    /**
     * Starts true and is set to false once, at the end of init, even when a fetch returns no data.
     */
    val loading = MutableStateFlow(true)
    /**
     * Has no replay or buffer, so emit waits for the current collectors and a value emitted with
     * no collector is dropped.
     */
    val messages = MutableSharedFlow<RequestResult>()

    /**
     * Shows the loading string while loading is true, then the new-tag or edit string depending on
     * tagId.
     */
    val title: Flow<String> = loading.map {
        context.getString(if (it) R.string.tag_title_loading
        else if (tagId == -1L) R.string.tag_title_new else R.string.tag_title_edit)
    }

    init {
        scope.launch(Dispatchers.Default) {
            // -1 means a new tag that does not exist on the server yet
            val tag = if (tagId == -1L) null
            else tagRepository.fetchTagById(propertyId, tagId).data

            // A failed colour fetch yields an empty list, so the colour field has no choices.
            val colors = tagStore.stageColors().data ?: emptyList()

            // Both properties are built locally with id -1; mapNotNull turns NAME into a text
            // field and ADDITIONAL into a colour field, and any other type would be dropped.
            val properties = (listOf<Property>(
                Property(
                    -1L,
                    context.getString(R.string.tag_field_name),
                    PropertyType.NAME,
                    DataType.STRING,
                    false,
                    EntityType.UNKNOWN,
                    true
                ),
                Property(
                    -1L,
                    "",
                    PropertyType.ADDITIONAL,
                    DataType.UNKNOWN,
                    false,
                    EntityType.UNKNOWN,
                    true
                ),
            )).mapNotNull<Property, DecoratedItem<*>> {
                when (it.field) {
                    PropertyType.NAME -> {
                        SimpleFieldItem(
                            property = it,
                            initialText = tag?.name ?: defaultName,
                            enabled = flowOf(true)
                        )
                    }

                    PropertyType.ADDITIONAL -> {
                        // For 5 colours where the tag's colorId matches index 2, the start index
                        // is 2; with no match it is random in 0..4, and with no colours it is 0.
                        ColorFieldItem(
                            property = it,
                            enabled = flowOf(true),
                            colors = colors,
                            // keep the tag's colour, otherwise pick a random one
                            initialIndex = colors.indexOfFirst { c -> tag != null && tag.colorId == c.id }
                                .takeIf { it != -1 } ?: if (colors.isNotEmpty()) Random.nextInt(colors.size) else 0
                        )
                    }

                    else -> null
                }
            }.toMutableList()

            // Only new tags get a create button, because existing tags are saved field by field.
            if (tagId == -1L) {
                properties.add(ButtonItem(R.string.tag_create))
            }

            properties.forEach {
                it.setTopOffset(20).topShadow()
                // Watching starts only for existing tags, so edits on a new tag are sent only by
                // createTag.
                if (tagId != -1L && it is ValueField<*>) watchField(it)
            }
            if (properties.isNotEmpty()) {
                // For a new tag the last item is the create button, otherwise the colour field.
                properties.last()
                    .setBottomOffset(16)
                    .setDivider().respectOffsets()
            }
            (properties.lastOrNull { it is VisibilityProvider } as? VisibilityProvider)?.visible?.value = true

            // The list is published before loading turns false, so observers that see loading
            // finish already have the fields.
            this@TagViewModel.properties.value = properties
            this@TagViewModel.loading.value = false
        }
    }

    suspend fun delete() {
        // Success broadcasts the deleted id and closes the screen; Failure shows a toast; any
        // other result goes back.
        val action = when (tagRepository.deleteTag(propertyId, tagId)) {
            is LoadResult.Success -> let {
                UserSelectionRequest.post(TagsUpdateEvent(
                    propertyId = propertyId,
                    deleted = listOf(tagId)
                ))
                CloseAction
            }

            is LoadResult.Failure -> ToastMessage(textRes = R.string.tag_delete_failed)
            else -> BackAction
        }

        messages.emit(action)
    }

    /**
     * NonCancellable lets the request and its messages finish even if the scope is cancelled while
     * it runs.
     */
    fun createTag() = scope.launch(Dispatchers.Default + NonCancellable) {
        val name = (properties.value.firstOrNull { it is SimpleFieldItem } as? SimpleFieldItem)?.text?.value
        // Either value may be null if its field is missing; a null colour sends a null colorId.
        val color = (properties.value.firstOrNull { it is ColorFieldItem } as? ColorFieldItem)?.value

        tagRepository.createTag(
            propertyId,
            TagRequest.create(name = name, colorId = color?.id)
        ).let { result ->
            if (result is LoadResult.Success) {
                // If no entity type is found, the event reports UNKNOWN.
                val entityType = colorRepository.contactRepository.findByTagPropertyId(propertyId)?.entityType ?: EntityType.UNKNOWN
                AnalyticsTracker.track(
                    event = AnalyticsEvent.TAG_CREATED,
                    params = mapOf(
                        "type" to entityType.analyticsName
                    )
                )

                UserSelectionRequest.post(TagsUpdateEvent(
                    propertyId = propertyId,
                    added = listOf(result.payload)
                ))

                messages.emit(CloseAction)
            } else if (result is LoadResult.Failure) {
                // Errors with the custom_tag.error code are shown in the name field, and all other
                // errors are shown as toasts.
                result.apiErrors.forEach {
                    if (it.code == "custom_tag.error") {
                        (properties.value.firstOrNull { item -> item is SimpleFieldItem }
                                as? SimpleFieldItem)?.setValue(it.message)
                    } else {
                        messages.emit(ToastMessage(text = it.message))
                    }
                }
                (properties.value.firstOrNull { it is ButtonItem } as? ButtonItem)?.enabled?.value = true
            }
        }
    }

    /**
     * Each request carries only the field that changed; a success broadcasts the updated tag, and
     * a failure is reported like in createTag.
     */
    private fun saveTag(request: TagRequest) = scope.launch(Dispatchers.Default + NonCancellable) {
        tagRepository.editTag(
            propertyId,
            tagId,
            request
        ).let { result ->
            if (result is LoadResult.Failure) {
                result.apiErrors.forEach {
                    if (it.code == "custom_tag.error") {
                        (properties.value.firstOrNull { item -> item is SimpleFieldItem }
                                as? SimpleFieldItem)?.setValue(it.message)
                    } else {
                        messages.emit(ToastMessage(text = it.message))
                    }
                }
            } else if (result is LoadResult.Success) {
                UserSelectionRequest.post(TagsUpdateEvent(
                    propertyId = propertyId,
                    updated = listOf(result.payload)
                ))
            }
        }
    }

    // saves every change of an existing tag's fields right away
    private fun watchField(field: ValueField<*>) {
        // Each value emitted by a field's input flow starts a separate saveTag launch, so this
        // code does not put overlapping requests in order.
        when (field) {
            is SimpleFieldItem -> {
                field.inputFlow.collectTagged(field, false)
                { name -> saveTag(TagRequest.create(name = name)) }
            }

            is ColorFieldItem -> {
                field.inputFlow.collectTagged(field, false)
                { color -> saveTag(TagRequest.create(colorId = color.id)) }
            }
        }
    }
}
