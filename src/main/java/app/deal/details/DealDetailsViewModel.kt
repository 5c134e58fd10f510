/*
 * Turns a deal's chat, observed by id, into a list of field items, and sends edits back to the
 * server as one request. Each chat value the flow emits rebuilds the items from the funnels, the
 * deal's custom properties and the fixed name, cost, funnel, stage and assignee fields. Every item
 * receives isSaving, and the rebuild passes along the items already shown. When isSaving changes
 * from true to false, save reads the items' values and calls editDeal. On failure it writes errors
 * into the fields or raises toasts, then sets isSaving back to true.
 */
package app.deal.details

import android.content.Context
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.SpinnerFieldItem
import app.chat2.ChatRepository
import app.config.AppSettings
import app.deals.DealPropertiesProvider
import app.deals.R
import app.fields.createProperty
import app.filter2.FunnelAdapter
import app.filter2.StageAdapter
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.FunnelRepository
import app.ui3.DismissAction
import app.ui3.ToastMessage
import chat.component.ChatController
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatPermissions
import co.quateto.core.model.DealRequest
import co.quateto.core.model.DealRequestBody
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.crm.Stage
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

/**
 * The fields of one deal: name, cost, funnel and stage, assignees and the custom fields its funnel
 * shows. [isSaving] is the edit mode the FAB flips: switching it on makes the fields editable,
 * switching it off saves them. Archive and delete go through the deal's [chat] controller.
 */
class DealDetailsViewModel(
    private val id: Long,
    chat: ChatController
) : TaggedCoroutineHost() {

    /** What the deal's chat lets the current user do; no rights until the chat is loaded. */
    class DealChatState(val permissions: ChatPermissions = ChatPermissions())

    /**
     * These by inject delegates resolve through Koin only on first access.
     */
    private val context: Context by inject()
    private val chatRepository: ChatRepository by inject()
    private val funnelRepository: FunnelRepository by inject()
    private val settings: AppSettings by inject()

    private val funnels = FunnelAdapter()
    private val stages = StageAdapter()
    /**
     * The provider shares the funnels and stages adapters, so setFunnels and setStages in
     * rebuildItems change what it builds next.
     */
    private val provider = DealPropertiesProvider(funnels, stages, job)
    private val controller = chat

    /**
     * mapNotNull drops loads that carry no data. Eager sharing with a replay of 1 gives every
     * later collector the latest chat at once.
     */
    val chat: Flow<Chat> = chatRepository.observeChatById(id).mapNotNull { it.data }
        .shareIn(scope, SharingStarted.Eagerly, 1)

    /**
     * A chat with null permissions falls back to an empty ChatPermissions.
     */
    val chatState: StateFlow<DealChatState> = this.chat.map { DealChatState(it.permissions ?: ChatPermissions()) }
        .stateIn(scope, SharingStarted.Eagerly, DealChatState())

    /** The deal's name under the screen's title. */
    val chatDetails: Flow<CharSequence> = this.chat.map { it.name }

    val isSaving = MutableStateFlow(false)

    /**
     * Editing is allowed only while the chat is active and its edit permission is exactly true;
     * null permissions count as false.
     */
    val isEditable: Flow<Boolean> = this.chat.map { it.isActive && it.permissions?.edit == true }

    /**
     * The value is true until the first chat arrives, then false from then on.
     */
    val isLoading: StateFlow<Boolean> = this.chat.map { false }.stateIn(scope, SharingStarted.Eagerly, true)

    val items = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())

    /**
     * The flow has no replay and no buffer: an action emitted while nothing collects is dropped.
     */
    val actions = MutableSharedFlow<RequestResult>()

    init {
        // The fields are rebuilt from every new state of the deal, keeping the items already shown.
        this.chat.collectTagged("fields") { rebuildItems(it) }
        // Leaving the edit mode saves what was typed.
        isSaving.drop(1).filter { !it }.collectTagged("save") { save() }
    }

    private suspend fun rebuildItems(deal: Chat) {
        val list = withContext(Dispatchers.Default) { funnelRepository.getAllFunnels() }
        // The deal's funnel is the first one that has a stage with the deal's stage id. When none
        // matches, the funnel is null: no custom fields show and the stage list is empty.
        val funnel = list.firstOrNull { it.stages.any { stage -> stage.id == deal.dealStageId } }
        funnels.setFunnels(list)
        stages.setStages(funnel?.stages ?: emptyList(), funnel != null && !funnel.limitedByPlan)
        val properties = buildList {
            add(Property.createProperty(context, R.string.deal_name_title, PropertyType.NAME, DataType.STRING))
            add(Property.createProperty(context, R.string.deal_cost_title, PropertyType.COST, DataType.NUMBER))
            // Only custom properties that the deal's funnel marks visible are kept; a null funnel
            // keeps none.
            addAll(settings.contactRepository.propertiesOf(EntityType.DEAL).filter { funnel?.isPropertyVisible(it.id) == true })
            // The funnel chooser appears only when there are at least two funnels.
            if (list.size > 1) add(Property.createProperty(context, R.string.deal_funnel_title, PropertyType.FUNNEL, DataType.LIST))
            add(Property.createProperty(context, R.string.deal_stage_title, PropertyType.STAGE, DataType.LIST))
            add(Property.createProperty(context, 0, PropertyType.ASSIGNED, DataType.STATIC))
        }
        // The old items are read before items is replaced, so the provider can reuse the ones
        // already on screen.
        val shown = items.value.filterIsInstance<PropertyItem<*>>()
        // Each item gets a top offset of 20, and the last one also gets a bottom offset of 88. For
        // example, five properties give five items, and only the fifth has the 88 bottom offset.
        items.value = properties.map { provider.provide(shown, it, deal, null, isSaving) }
            .onEach { it.setTopOffset(20) }
            .also { it.lastOrNull()?.setBottomOffset(88) }
    }

    private suspend fun save() {
        val fields = items.value.filterIsInstance<PropertyItem<*>>()
        // This returns the first item of that field type, or null when none exists; a missing item
        // sends a null value in the request.
        fun field(type: PropertyType) = fields.firstOrNull { it.property.field == type }
        val request = DealRequest(
            deal = DealRequestBody(
                name = field(PropertyType.NAME)?.value as String?,
                dealCost = field(PropertyType.COST)?.value as String?,
                stageId = ((field(PropertyType.STAGE) as SpinnerFieldItem<*>?)?.rawValue as Stage?)?.id
            ),
            properties = fields.filter { it.property.field == PropertyType.CUSTOM }
                .map { PropertyRequest(id = it.property.id, value = it.value) }
        )
        when (val result = chatRepository.editDeal(id, request)) {
            is LoadResult.Failure -> {
                var shown = false
                for (error in result.apiErrors) {
                    // Errors on "deal.name" and "deal.deal_cost" are written into those fields'
                    // values; any other field raises a toast.
                    when (error.field) {
                        "deal.name" -> (field(PropertyType.NAME) as SimpleFieldItem?)?.setValue(error.message)
                        "deal.deal_cost" -> (field(PropertyType.COST) as SimpleFieldItem?)?.setValue(error.message)
                        else -> { actions.emit(ToastMessage(text = error.message)); shown = true }
                    }
                }
                // A failure without API errors still shows its general error message.
                if (!shown && result.apiErrors.isEmpty()) actions.emit(ToastMessage(text = result.error.message))
                // The fields stay editable so the mistake can be mended.
                isSaving.value = true
            }
            else -> actions.emit(DismissAction)
        }
    }

    suspend fun archiveDeal(): RequestResult = controller.archive()

    suspend fun deleteDeal(): RequestResult = controller.delete()

    fun onDestroy() = cancelAll()
}
