/*
 * Shows a single funnel. The ViewModel waits for the funnel's first successful load and builds
 * four sections from it: name, members, stages and additional fields. It then publishes them in
 * `items`. Socket events and user-selection events later refresh single sections in place. Each
 * refresh looks its section up by type in `items.value`, so an event that arrives before the list
 * is built does nothing. Edits to the name field are sent back to the repository as renames, and
 * `deleteFunnel` turns the delete result into a screen action.
 */
package funnel.screen

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.attachment.field.AssignedUsersItem
import app.attachment.field.ChipsFieldItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.ValueField
import app.attachment.field.VisibilityProvider
import app.config.AppSettings
import app.coroutines.collectIn
import app.selection.UserSelectionRequest
import app.funnel2.ColorIds
import app.funnel2.FieldConstants
import app.funnel2.StringIds
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.AssignedRepository
import app.repository2.FunnelRepository
import app.route.SocketClient
import app.ui3.CloseAction
import app.ui3.ToastMessage
import app.ui4.addChip
import assigned.AssignedType
import assigned.AssignmentEvent
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.StageSortedEvent
import co.quateto.core.model.StageUpdatedEvent
import co.quateto.core.model.crm.Stage
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.networking.LoadResult
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import pipeline.Placeholder
import retrofit2.HttpException

/**
 * ViewModel for the funnel screen.
 *
 * Builds the name, members, stages and additional fields sections of a funnel.
 */
internal class FunnelViewModel(private val funnelId: Long) : TaggedCoroutineHost() {

    /**
     * Koin resolves these dependencies lazily, on first access, so nothing is looked up until a
     * flow or the init coroutine touches them.
     */
    private val propertiesRepository: FunnelRepository by inject()
    private val webSocket: SocketClient by inject()
    private val context: Context by inject()
    private val assignedRepository: AssignedRepository by inject()
    private val settingsRepository: AppSettings by inject()

    /** The list of items displayed in the funnel screen. */
    val items = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())

    /**
     * `errorMessage`, `loadingState` and the init coroutine all read this one repository flow for
     * the funnel.
     */
    val funnelFlow = propertiesRepository.flowById(funnelId)

    /** A flow of status messages for the current funnel load result. */
    val errorMessage: Flow<String> = funnelFlow.map { result ->
        context.getString(
            when (result) {
                is LoadResult.Loading<*> -> StringIds.loading
                is LoadResult.Failure<*> -> when (val error = result.error) {
                    is HttpException -> if (result.code == HttpStatusCode.Forbidden.value) StringIds.no_access
                    else StringIds.load_error

                    is ResponseException -> if (error.response.status == HttpStatusCode.Forbidden) StringIds.no_access
                    else StringIds.load_error

                    else -> StringIds.load_error
                }

                else -> StringIds.load_error
            }
        )
    }

    /**
     * Shared enabled flag passed to every section item; it starts true and this class never writes
     * to it afterwards.
     */
    private val loaded = MutableStateFlow(true)

    /** A flow that indicates whether the funnel is loading. */
    val loadingState: Flow<Boolean> = funnelFlow.map { it is LoadResult.Loading<*> }

    /** Whether deletion is allowed: not loading and more than one funnel exists. */
    val canDelete: Flow<Boolean> = loadingState.map {
        // Recomputed on every loading emission. With only one funnel in the repository the result
        // is false, so the last funnel can't be deleted.
        !it && propertiesRepository.getAllFunnels().size > 1
    }

    /**
     * Three independent jobs start on `scope`: the one-time section build, the socket listener and
     * the selection-event collector.
     */
    init {
        // Runs on the main dispatcher because the items it creates are UI-facing.
        scope.launch(Dispatchers.Main) {
            val repository = settingsRepository.contactRepository
            // Deal properties are read once, before waiting for the funnel; the additional-fields
            // section filters them.
            val properties = repository.propertiesOf(EntityType.DEAL)

            // Suspends past Loading and Failure results. If no Success ever arrives, `items` stays
            // empty and every refresh below finds no item.
            val funnelResult = funnelFlow.first { it is LoadResult.Success<*> }
            // The cast cannot fail because of the predicate above, but the payload is treated as
            // nullable: a null funnel gives an empty name, no stages, size 0 and no additional
            // fields.
            val funnel = (funnelResult as LoadResult.Success).payload

            // Sections shown on the screen.
            val presets = listOf(
                Property(
                    -1L,
                    context.getString(StringIds.funnel_items_title),
                    PropertyType.NAME,
                    DataType.STRING,
                    false,
                    EntityType.UNKNOWN,
                    true
                ),
                Property(
                    -1L,
                    context.getString(StringIds.funnel_items_members),
                    PropertyType.PERFORMERS,
                    DataType.LIST,
                    false,
                    EntityType.UNKNOWN,
                    true
                ),
                Property(
                    -1L,
                    context.getString(StringIds.funnel_stages_title),
                    PropertyType.STAGE,
                    DataType.LIST,
                    false,
                    EntityType.UNKNOWN,
                    true
                ),
                Property(
                    -1L,
                    context.getString(StringIds.funnel_fields_title),
                    PropertyType.ADDITIONAL,
                    DataType.LIST,
                    false,
                    EntityType.UNKNOWN,
                    true
                )
            )

            // Maps each preset to an item by its `PropertyType`, keeping the order of `presets` as
            // the screen order.
            val decorators = buildList<DecoratedItem<*>> {
                presets.forEach {
                    val item: DecoratedItem<*>? = when (it.field) {
                        PropertyType.NAME ->
                            SimpleFieldItem(
                                property = it,
                                initialText = funnel?.name,
                                enabled = loaded,
                                validator = FieldConstants.validator
                            )

                        // Shows preview users plus the total count, which falls back to 0 when the
                        // funnel is null.
                        PropertyType.PERFORMERS ->
                            AssignedUsersItem(
                                property = it,
                                enabled = loaded,
                                users = funnel?.previewUsers,
                                size = funnel?.usersCount ?: 0
                            )

                        // Each stage chip takes its background from the stage's own color and a
                        // fixed text color from resources.
                        PropertyType.STAGE ->
                            ChipsFieldItem(
                                property = it,
                                enabled = loaded,
                                initialItems = funnel?.stages ?: emptyList(),
                                transformation = { stage, group ->
                                    val chip = addChip(group, stage.id, stage.name, null)

                                    chip.chipBackgroundColor =
                                        ColorStateList.valueOf(stage.color(chip.context))

                                    chip.setTextColor(
                                        ContextCompat.getColor(
                                            chip.context,
                                            ColorIds.chip_text
                                        )
                                    )

                                    chip
                                },
                                icon = FieldConstants.stageIcon, visibleCount = FieldConstants.stageVisibleCount
                            )

                        PropertyType.ADDITIONAL -> {
                            // A property is kept only when the funnel marks its id visible, so a
                            // null funnel yields an empty list.
                            val visibleProperties = properties.filter { property ->
                                funnel?.isPropertyVisible(property.id) == true
                            }

                            ChipsFieldItem(
                                property = it,
                                enabled = loaded,
                                initialItems = visibleProperties,
                                transformation = { property, group ->
                                    addChip(group, property.id, property.name, null)
                                },
                                icon = FieldConstants.additionalIcon, visibleCount = FieldConstants.additionalVisibleCount
                            )
                        }

                        else -> null
                    }

                    // Types with no branch map to null and are skipped rather than added.
                    item?.let { item ->
                        add(item)
                    }
                }
            }

            // Every section gets the same 20 top offset and a top shadow.
            decorators.forEach { item ->
                item
                    .setTopOffset(20)
                    .topShadow()

                // Every item built above has to be a `ValueField` for this cast to succeed. Only
                // name fields are actually watched.
                watchForField(item as ValueField<*>)
            }

            // Customize the last element a little bit.
            decorators.lastOrNull()?.let {
                // With the four presets, this is the additional-fields section, which closes the
                // list with a bottom offset and a divider.
                it
                    .setBottomOffset(16)
                    .setDivider()
                    .respectOffsets()
            }

            // Make the last item that supports visibility toggling visible.
            val lastVisibilityProvider = decorators.lastOrNull { it is VisibilityProvider }

            (lastVisibilityProvider as? VisibilityProvider)?.visible?.value = true

            // Assigned only after all decoration, so collectors get the complete list in one
            // emission.
            items.value = decorators
        }

        webSocket.listenOn(scope) { event ->
            when (event) {
                is StageSortedEvent,
                is StageUpdatedEvent -> refreshStages()

                is DeleteEvent -> if (event.key == EventKey.STAGE_DESTROYED) {
                    // Of the delete events, only stage deletion affects this screen.
                    refreshStages()
                }

                else -> {
                    // Not our business.
                }
            }
        }

        UserSelectionRequest.events().collectIn(scope) { event ->
            when {
                // Only additions, not removals, for this funnel trigger a reload of the members
                // section.
                event is AssignmentEvent && event.type == AssignedType.FUNNEL && event.id == funnelId && !event.removed -> refreshAssigned()
                // A Placeholder event reloads which additional fields are visible.
                event is Placeholder -> refreshVisibleProperties()
                else -> {
                    // Not our business.
                }
            }
        }
    }

    /**
     * Any result other than Success, whether a failure or anything else, becomes an error toast,
     * while success closes the screen.
     */
    suspend fun deleteFunnel(): RequestResult {
        return when (propertiesRepository.deleteById(funnelId)) {
            is LoadResult.Success<*> -> {
                // Analytics are recorded only when the delete succeeded.
                AnalyticsTracker.track(AnalyticsEvent.FUNNEL_REMOVED)

                CloseAction
            }

            else -> ToastMessage(
                textRes = StringIds.delete_error
            )
        }
    }

    private fun refreshAssigned() = scope.launch {
        AnalyticsTracker.track(AnalyticsEvent.FUNNEL_USERS_CHANGED)

        // The assigned users are fetched even if the members item is absent; the total count is
        // fetched only when the item is present.
        val assigned = assignedRepository.fetchAssigned(EntityType.FUNNEL, funnelId)
        val item = items.value.firstOrNull { it is AssignedUsersItem } as? AssignedUsersItem

        if (item != null) {
            val totalCount = assignedRepository.fetchCount(EntityType.FUNNEL, funnelId)

            // The count comes from a separate request, so it may differ from `assigned.size`, as
            // with previews versus all members.
            item.setAssigned(assigned, totalCount)
        }
    }

    private fun refreshStages() = scope.launch {
        // If the funnel can't be fetched, the stages section is left unchanged.
        propertiesRepository.getFunnelById(funnelId)?.let { funnel ->
            val item = items.value.firstOrNull {
                it is ChipsFieldItem<*> && it.property.field == PropertyType.STAGE
            } as? ChipsFieldItem<Stage>

            if (item != null) {
                // Replacing the flow's value swaps the whole chip list instead of merging it.
                item.items.value = funnel.stages
            }
        }
    }

    private fun refreshVisibleProperties() = scope.launch {
        propertiesRepository.getFunnelById(funnelId)?.let { funnel ->
            val item = items.value.firstOrNull {
                it is ChipsFieldItem<*> && it.property.field == PropertyType.ADDITIONAL
            } as? ChipsFieldItem<Property>

            if (item != null) {
                // Re-reads the deal properties on each refresh, unlike init, which reads them
                // once.
                val properties = settingsRepository.contactRepository.propertiesOf(EntityType.DEAL)
                val visibleAdditional = properties.filter { property -> funnel.isPropertyVisible(property.id) }

                item.items.value = visibleAdditional
            }
        }
    }

    /**
     * Only a `SimpleFieldItem` bound to NAME is acted on; any other field passed in starts no job.
     */
    private fun watchForField(field: ValueField<*>) {
        if (field is SimpleFieldItem) {
            field.inputFlow
                .onEach { text ->
                    if (field.property.field == PropertyType.NAME) {
                        // Each emitted text triggers one rename request, and this code applies no
                        // debounce or de-duplication.
                        val result = propertiesRepository.editFunnel(funnelId, text)

                        if (result is LoadResult.Success<*>) {
                            // Failed renames are not reported here; only successful ones are
                            // tracked.
                            AnalyticsTracker.track(AnalyticsEvent.FUNNEL_RENAMED)
                        }
                    }
                }.launchTagged(field.property.field)
        }
    }
}
