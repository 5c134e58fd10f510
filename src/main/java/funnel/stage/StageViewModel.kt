/*
 * Builds and submits the edit form for one funnel stage: a name field, a colour picker and, when
 * the stage id is -1, a create button. Init loads the stage and its colours on a background
 * coroutine, fills `fields`, then sets `loading` to false, which recomputes `title` and
 * `canDelete`. For an existing stage, each value emitted by a field's input flow is sent straight
 * to saveStage; a new stage is sent only when createStage runs. Server errors on "stage.name" are
 * written into the name field, other errors go out as ToastMessage on `events`, and navigation is
 * signalled with CloseAction or BackAction.
 */
package funnel.stage

import android.content.Context
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.attachment.field.ColorFieldItem
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.VisibilityProvider
import app.feed.item.ButtonItem
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.FunnelRepository
import app.ui3.BackAction
import app.ui3.CloseAction
import app.ui3.ToastMessage
import co.quateto.core.model.crm.Stage
import co.quateto.core.model.crm.StageRequest
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.networking.ApiError
import com.belbero.networking.LoadResult
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class StageViewModel(
    private val funnelId: Long,
    private val stageId: Long
) : TaggedCoroutineHost() {

    private val repository: FunnelRepository by inject()
    private val context: Context by inject()

    /**
     * Holds the form items in display order; init replaces the list once, and createStage and
     * saveStage look up items in it by type.
     */
    val fields = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())
    val loading = MutableStateFlow(true)
    /**
     * Has no replay, so a value emitted while nothing collects is not delivered later.
     */
    val events = MutableSharedFlow<RequestResult>()

    // A stage id of -1 marks a stage that is being created
    val title: Flow<String> = loading.map {
        context.getString(
            if (it) R.string.loading
            else if (stageId == -1L) R.string.stage_new
            else R.string.stage_edit
        )
    }

    /**
     * False while loading; otherwise the funnel must hold more than one stage and this must be an
     * existing stage. For example, a funnel with a single stage always gives false, so the last
     * stage cannot be deleted.
     */
    val canDelete: Flow<Boolean> = loading.map {
        if (it) false
        else repository.getFunnelById(funnelId)?.stages.orEmpty().count() > 1 && stageId != -1L
    }

    init {

        scope.launch(Dispatchers.Default) {

            // For a new stage this can be null, so the name field then starts with no text.
            val stage = repository.findStageById(stageId)
            // A failed colour load gives an empty list rather than an error.
            val colors = repository.stageColors().data.orEmpty()

            // Only the field type of each descriptor is used to pick a widget below: NAME becomes
            // a text field and ADDITIONAL becomes the colour picker.
            val fieldParams = listOf(
                Property(
                    id = -1L,
                    name = context.getString(R.string.stage_field_name),
                    field = PropertyType.NAME,
                    dataType = DataType.STRING,
                    hidden = false,
                    entityType = EntityType.UNKNOWN,
                    required = true
                ),
                Property(
                    id = -1L,
                    name = "",
                    field = PropertyType.ADDITIONAL,
                    dataType = DataType.UNKNOWN,
                    hidden = false,
                    entityType = EntityType.UNKNOWN,
                    required = true
                ),
            )

            val newFields = arrayListOf<DecoratedItem<*>>()

            fieldParams.forEach { p ->
                when (p.field) {
                    PropertyType.NAME -> {
                        newFields += SimpleFieldItem(
                            property = p,
                            initialText = stage?.name,
                            enabled = flowOf(true)
                        )
                    }
                    PropertyType.ADDITIONAL -> {
                        newFields += ColorFieldItem(
                            property = p,
                            enabled = flowOf(true),
                            colors = colors,
                            initialIndex = colors.indexOfFirst { it.id == stage?.colorId }
                                .takeUnless { it == -1 }
                                ?: if (colors.isEmpty()) 0 else Random.nextInt(colors.size)
                        )
                    }
                    else -> {}
                }
            }

            // The button appears only when creating, because an existing stage saves each change
            // as it is made.
            if (stageId == -1L) newFields += ButtonItem(
                labelRes = R.string.stage_create
            )

            newFields.forEach {
                it.setTopOffset(20)
                it.backgroundColor(R.color.field_background)

                // Watchers are attached only for an existing stage, so a form for a new stage
                // never calls editStage.
                if (stageId != -1L) when (it) {
                    is PropertyItem<*> -> watchForField(it)
                }
            }
            newFields.firstOrNull()?.setBottomOffset(16)?.roundTop()?.roundBottom()
            // Only the last VisibilityProvider in the list is made visible.
            newFields.filterIsInstance<VisibilityProvider>().lastOrNull()?.visible?.value = true

            fields.value = newFields
            // Set after `fields` is filled, so anything waiting for loading to end sees the
            // finished form.
            loading.value = false
        }
    }

    /**
     * Runs as NonCancellable, so the request still completes if the scope is cancelled. Sort
     * places the new stage after the existing ones: a funnel with 3 stages gives sort 4. An
     * out-of-range selectedIndex gives a null colorId through getOrNull.
     */
    fun createStage() = scope.launch(Dispatchers.Default + NonCancellable) {
        val stageCount = repository.getFunnelById(funnelId)?.stages.orEmpty().count()
        val result = repository.createStage(
            funnelId, StageRequest.create(
                name = (fields.value.firstOrNull { it is SimpleFieldItem } as? SimpleFieldItem)?.value,
                colorId = (fields.value.firstOrNull { it is ColorFieldItem } as? ColorFieldItem)?.let { it.colors.getOrNull(it.selectedIndex.value) }?.id,
                sort = stageCount + 1
            )
        )
        when (result) {
            is LoadResult.Failure -> {
                // Name errors are shown inside the name field; every other error becomes its own
                // toast.
                result.apiErrors.forEach { apiError: ApiError ->
                    if (apiError.field == "stage.name") {
                        fields.value.firstOrNull { tf ->
                            tf is SimpleFieldItem
                        }?.let { tf -> (tf as? SimpleFieldItem)?.setValue(apiError.message) }
                    } else {
                        events.emit(ToastMessage(text = apiError.message))
                    }
                }
                // Re-enables the create button after a failure so the user can submit again.
                fields.value.firstOrNull { it is ButtonItem }?.let { (it as? ButtonItem)?.enabled?.value = true }
            }
            is LoadResult.Success -> {
                AnalyticsTracker.track(AnalyticsEvent.FUNNEL_STAGE_CREATED)
                events.emit(CloseAction)
            }
            else -> {}
        }
    }

    /**
     * Suspends in the caller's coroutine instead of launching its own. Results that are neither
     * Success nor Failure emit BackAction.
     */
    suspend fun deleteStage(successorId: Long) {
        val result = repository.deleteStage(
            funnelId = funnelId,
            stageId = stageId,
            replacementStageId = successorId
        )
        events.emit(
            when (result) {
                is LoadResult.Failure -> ToastMessage(R.string.stage_delete_error)
                is LoadResult.Success -> {
                    AnalyticsTracker.track(AnalyticsEvent.FUNNEL_STAGE_REMOVED)
                    CloseAction
                }
                else -> {
                    BackAction
                }
            }
        )
    }

    /**
     * Gives the stages that can take over from this one; it is empty when the funnel is not found.
     */
    suspend fun getOtherStages(): List<Stage> {
        return (repository.findFunnelByStageId(stageId)?.stages ?: listOf())
            .filter { it.id != stageId }
    }

    /**
     * Errors are handled as in createStage, but there is no button to re-enable; the rename event
     * is tracked only when the request carries a name.
     */
    private fun saveStage(request: StageRequest) = scope.launch(Dispatchers.Default + NonCancellable) {
        when (val result = repository.editStage(funnelId, stageId, request)) {
            is LoadResult.Failure -> {
                result.apiErrors.forEach { e: ApiError ->
                    if (e.field == "stage.name") {
                        fields.value.firstOrNull { tf -> tf is SimpleFieldItem }
                            ?.let { tf: DecoratedItem<*> ->
                                (tf as? SimpleFieldItem)?.setValue(e.message)
                            }
                    } else {
                        events.emit(ToastMessage(text = e.message))
                    }
                }
            }
            is LoadResult.Success -> {
                request.stage.name?.let {
                    AnalyticsTracker.track(AnalyticsEvent.FUNNEL_STAGE_RENAMED)
                }
            }
            else -> {}
        }
    }

    /**
     * A name change sends a request with only the name, and a colour change sends one with only
     * the colour id, so each edit updates just that attribute.
     */
    private fun watchForField(field: PropertyItem<*>) {
        when (field) {
            is SimpleFieldItem -> field.inputFlow.collectTagged(field, false) {
                saveStage(StageRequest.create(it))
            }
            is ColorFieldItem -> field.inputFlow.collectTagged(field, false) {
                saveStage(StageRequest.create(colorId = it.id))
            }
        }
    }

}
