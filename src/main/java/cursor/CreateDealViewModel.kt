/*
 * Builds the create-deal form, tracks its state and submits it as a new deal. loadProperties works
 * out the field definitions and writes them to the properties state flow, and rebuildItems, as its
 * collector, turns them into decorated items published on items. The UI and every handler here
 * read the current form from items. Socket updates to deal properties and changes of the funnel
 * selector rerun loadProperties, so the field list follows the chosen funnel. createDeal reads the
 * fields back into a DealRequest and reports the outcome through events, and handleErrors maps API
 * field errors back onto the matching items.
 */
package cursor

import android.content.Context
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.attachment.field.ClientFieldItem
import app.attachment.field.ProductFieldItem
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.SpinnerFieldItem
import app.attachment.field.VisibilityProvider
import app.chat2.ChatRepository
import app.config.AppSettings
import app.coroutines.collectIn
import app.deals.DealPropertiesProvider
import app.deals.R
import app.feed.item.EntityFieldsItem
import app.fields.createProperty
import app.filter2.FunnelAdapter
import app.filter2.StageAdapter
import app.items3.DecoratedItem
import app.messaging.PreferenceStore
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.product.results.loadProducts
import app.repository2.FunnelRepository
import app.results.loadClients
import app.results.loadOrganizations
import app.route.SocketClient
import app.selection.UserSelectionRequest
import app.ui3.DismissAction
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import co.quateto.core.model.Chat
import co.quateto.core.model.DealClientRequestBody
import co.quateto.core.model.DealNoteRequestBody
import co.quateto.core.model.DealOrganizationRequestBody
import co.quateto.core.model.DealProductRequestBody
import co.quateto.core.model.DealRequest
import co.quateto.core.model.DealRequestBody
import co.quateto.core.model.PropertiesUpdatedEvent
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.Stage
import co.quateto.core.model.linkable.DealLinkable
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.product.ProductType
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext

/**
 * params.offset is compared with stage ids to pick the starting funnel, and params is passed to
 * every item the builder provides.
 */
class CreateDealViewModel(private val params: CursorBounds) : TaggedCoroutineHost() {
    private val context: Context by inject()
    private val funnelRepository: FunnelRepository by inject()
    private val dealRepository: ChatRepository by inject()
    private val sessionManager: AppSettings by inject()
    private val notificationCenter: SocketClient by inject()
    private val featureFlags: PreferenceStore by inject()

    /**
     * Always emits a single true; it is handed to the item builder for every property and never
     * read here.
     */
    private val doubleCostFlag: Flow<Boolean> = flowOf(true)

    /**
     * Ordered field definitions for the form. Each new value triggers rebuildItems; a value equal
     * to the current one is not re-emitted by StateFlow, so no rebuild happens.
     */
    private val properties = MutableStateFlow<List<Property>>(emptyList())

    private val funnelHolder = FunnelAdapter()
    private val stageFilter = StageAdapter()
    private val itemBuilder = DealPropertiesProvider(funnelHolder, stageFilter, job)
    /**
     * Current form items, read with first() by the handlers below; on a StateFlow that returns the
     * present value at once.
     */
    val items = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())

    /**
     * One-shot results of createDeal: a LongValueAction on success, otherwise whatever
     * handleErrors settles on. With no replay, a result emitted while nothing collects is lost.
     */
    val events = MutableSharedFlow<RequestResult>()

    /**
     * loadProperties starts first, while items is still empty, so the first funnel choice comes
     * from params.offset or falls back to the first funnel.
     */
    init {
        loadProperties()
        notificationCenter.listenOn(scope) { event ->
            when (event) {
                is PropertiesUpdatedEvent -> {
                    if (event.trackable.entityType == EntityType.DEAL) {
                        loadProperties()
                    }
                }
                else -> Unit
            }
        }
        properties.collectIn(scope) { list -> rebuildItems(list) }
    }

    /**
     * Filters by item type first and then by property field, returning the first match or null, so
     * a field missing from the current form just yields null.
     */
    private inline fun <reified T : PropertyItem<*>> List<Any>.findField(field: PropertyType): T? {
        return filterIsInstance<T>().firstOrNull { it.property.field == field }
    }

    /**
     * Writes each API error onto the form field its key names and emits exactly one result after
     * all errors are handled.
     */
    private suspend fun handleErrors(failure: LoadResult.Failure<Chat>) {
        // Stays DismissAction when every error key is matched to a field. Each unmatched key
        // replaces it with a toast, so only the last unmatched message is shown.
        var result: RequestResult = DismissAction
        for (error in failure.apiErrors) {
            when (error.field) {
                "client.id" -> items.first().findField<ClientFieldItem>(PropertyType.CLIENT)?.setValue(error.message)
                "deal.stage_id" -> items.first().findField<SpinnerFieldItem<*>>(PropertyType.STAGE)?.setValue(error.message)
                "deal.deal_cost" -> (items.first().findField<SimpleFieldItem>(PropertyType.COST)
                    ?: items.first().findField<SimpleFieldItem>(PropertyType.PRICE))?.setValue(error.message)
                "deal.name" -> items.first().findField<SimpleFieldItem>(PropertyType.NAME)?.setValue(error.message)
                "note.content" -> items.first().findField<SimpleFieldItem>(PropertyType.ADDITIONAL)?.setValue(error.message)
                "customer_item.id" -> items.first().findField<ProductFieldItem>(PropertyType.PRODUCT)?.setValue(error.message)
                "property.value" -> {
                    // The error data is a JSON object holding the id of the failed property
                    val propId = error.details?.let { valueJson ->
                        val gson = GlobalContext.get().get<Gson>()
                        // The details string must parse to a JSON object; its "id" member is read
                        // as a boxed Long. For example, {"id": 42} gives 42 and marks the dynamic
                        // item whose property id is 42.
                        val valueElement = JsonParser.parseString(valueJson)
                        gson.fromJson(valueElement.asJsonObject.get("id"), Long::class.javaObjectType)
                    }

                    // With no details there is no id, and the error is dropped without a toast.
                    if (propId != null) {
                        // Find and set error on specific dynamic field
                        items.first().filterIsInstance<PropertyItem<*>>()
                            .firstOrNull { it.property.id == propId }
                            ?.setValue(error.message)
                    }
                }

                else -> result = ToastMessage(text = error.message)
            }
        }
        events.emit(result)
    }

    /**
     * Runs on Dispatchers.Default; the adapter updates are switched to Main inside it.
     */
    private fun loadProperties() = scope.launch(Dispatchers.Default) {
        val list = funnelRepository.getAllFunnels()
        val field =
            items.first().findField<SpinnerFieldItem<*>>(PropertyType.FUNNEL)
        // Funnel choice in order: the value already selected in the funnel field, then the funnel
        // owning a stage whose id equals params.offset, then the first funnel. For example, with
        // funnels A (stages 1, 2) and B (stage 3) and offset 3, B is chosen before any selection
        // exists.
        val selectedFunnel = field?.rawValue as Funnel?
            ?: list.firstOrNull { it.stages.any { stage -> params.offset == stage.id } }
                ?: list.firstOrNull()
        val stages = selectedFunnel?.stages ?: emptyList()
        withContext(Dispatchers.Main) {
            funnelHolder.setFunnels(list)
            // Passes true only when a funnel was found and it is not limitedByPlan.
            stageFilter.setStages(stages, selectedFunnel != null && !selectedFunnel.limitedByPlan)
        }

        // Fixed fields come first, in this order: name, client, product, note and cost.
        val base = buildList {
            add(
                Property.createProperty(
                    context = context,
                    nameRes = R.string.deal_name_title,
                    field = PropertyType.NAME,
                    dataType = DataType.STRING
                )
            )
            add(
                Property.createProperty(
                    context = context,
                    nameRes = 0,
                    field = PropertyType.CLIENT,
                    dataType = DataType.STATIC
                )
            )
            add(
                Property.createProperty(
                    context = context,
                    nameRes = 0,
                    field = PropertyType.PRODUCT,
                    dataType = DataType.STATIC
                )
            )
            add(
                Property.createProperty(
                    context = context,
                    nameRes = R.string.deal_note_title,
                    field = PropertyType.ADDITIONAL,
                    dataType = DataType.STRING
                )
            )
            // Picks PRICE or COST. createDeal asks shouldAllowDoubleCost again, and both answers
            // must match, or the cost field is not found and the cost is sent as "0".
            this += if (shouldAllowDoubleCost()) {
                Property.createProperty(
                    context = context,
                    nameRes = R.string.deal_cost_title,
                    field = PropertyType.PRICE,
                    dataType = DataType.NUMBER
                )
            } else {
                Property.createProperty(
                    context = context,
                    nameRes = R.string.deal_cost_title,
                    field = PropertyType.COST,
                    dataType = DataType.NUMBER
                )
            }
        }
        val propertyRepository = sessionManager.contactRepository
        val dealProperties = propertyRepository.propertiesOf(EntityType.DEAL)
        // Keeps only deal properties the chosen funnel marks visible; with no funnel, none are
        // kept.
        val visibleProperties = dealProperties.filter { selectedFunnel?.isPropertyVisible(it.id) == true }
        val dynamic = buildList {
            val funnelList = list
            // The funnel selector is shown only when there are at least two funnels; the stage
            // selector is always added.
            if (funnelList.size > 1) {
                add(
                    Property.createProperty(
                        context = context,
                        nameRes = R.string.deal_funnel_title,
                        field = PropertyType.FUNNEL,
                        dataType = DataType.LIST
                    )
                )
            }
            add(
                Property.createProperty(
                    context = context,
                    nameRes = R.string.deal_stage_title,
                    field = PropertyType.STAGE,
                    dataType = DataType.LIST
                )
            )
        }
        // Final order is fixed fields, then visible custom properties, then the funnel and stage
        // selectors.
        properties.value = base + visibleProperties + dynamic
    }

    /**
     * Builds a fresh item list for each property list and publishes it only at the end, so readers
     * of items never see a half-built form.
     */
    private suspend fun rebuildItems(list: List<Property>) {
        // Skips the initial empty value of properties, so items stays empty until loadProperties
        // finishes.
        if (list.isEmpty()) return
        ArrayList<DecoratedItem<*>>().apply {
            for (property in list) {
                // Reads the previous item list, since items.value is not replaced until the end;
                // each provide call therefore sees the old form.
                val providers = items.value.filterIsInstance<PropertyItem<*>>()
                val decorated = itemBuilder.provide(providers, property, null, params, doubleCostFlag)
                add(decorated)
            }
        }.apply {
            // Every item gets a top offset of 20. Only the last VisibilityProvider in the list is
            // made visible.
            forEach { it.setTopOffset(20) }
        }.apply {
            (findVisibilityProvider() as VisibilityProvider?)?.visible?.value = true
        }.apply {
            // The cast assumes the funnel selector holds Funnel values; its input changes rerun
            // loadProperties.
            @Suppress("UNCHECKED_CAST")
            (findFunnelField() as SpinnerFieldItem<Funnel>?)?.also { field ->
                watchFunnelChanges(field)
            }
        }.apply {
            // A profile that is not a user also gets the deal entity fields item at the end of the
            // form.
            if (!sessionManager.profile.isUser) {
                add(EntityFieldsItem.create(context, EntityType.DEAL))
            }
        }.apply {
            // The bottom offset of 88 goes on whichever item ends up last, including the entity
            // fields item when it was added.
            lastOrNull()?.setBottomOffset(88)
        }.also {
            items.value = it
        }
    }

    /**
     * The resource flag wins; otherwise the stored preference decides, and anything but true, null
     * included, keeps the single cost field.
     */
    private suspend fun shouldAllowDoubleCost(): Boolean = withContext(Dispatchers.IO) {
        if (context.resources.getBoolean(R.bool.deals_double_cost_enabled)) {
            return@withContext true
        }
        featureFlags.getBoolean("deals_cost_double") == true
    }

    private fun List<DecoratedItem<*>>.findFunnelField() =
        filterIsInstance<SpinnerFieldItem<*>>().find { it.property.field == PropertyType.FUNNEL }

    /**
     * Returns the last item that is a VisibilityProvider, or null when there is none.
     */
    private fun List<DecoratedItem<*>>.findVisibilityProvider() = findLast { it is VisibilityProvider }

    /**
     * Collection is tagged with the field item itself, so each rebuilt funnel field gets its own
     * collector.
     */
    private fun watchFunnelChanges(field: SpinnerFieldItem<Funnel>) {
        field.inputFlow.collectTagged(field, false) { loadProperties() }
    }

    /**
     * Does nothing without a client field. Otherwise the first loaded client replaces whatever
     * client or organization was linked.
     */
    fun addSelectedClient() = scope.launch {
        val linkable = items.first().findField<ClientFieldItem>(PropertyType.CLIENT)?.linkable ?: return@launch
        val clients = UserSelectionRequest.loadClients()
        linkable.value = DealLinkable.Client(clients.first())
    }

    /**
     * Shares the client field's linkable with addSelectedClient, so choosing an organization
     * replaces a linked client.
     */
    fun addSelectedOrganization() = scope.launch {
        val linkable = items.first().findField<ClientFieldItem>(PropertyType.CLIENT)?.linkable ?: return@launch
        val organizations = UserSelectionRequest.loadOrganizations()
        linkable.value = DealLinkable.Organization(organizations.first())
    }

    /**
     * Unlike clients, the product result may be null, and then the product value is set to null.
     */
    fun addSelectedProduct() = scope.launch {
        val product = items.first().findField<ProductFieldItem>(PropertyType.PRODUCT)?.product ?: return@launch
        val products = UserSelectionRequest.loadProducts()
        product.value = products?.first()
    }

    fun createDeal() {
        // Tagged "createDeal" and run with NonCancellable in its context, so cancellation does not
        // interrupt the request or the handling of its result.
        scope.launchTagged("createDeal", Dispatchers.Default + NonCancellable, false) {
            val stageField = items.first().findField<SpinnerFieldItem<*>>(PropertyType.STAGE)
            val clientField = items.first().findField<ClientFieldItem>(PropertyType.CLIENT)
            val productField = items.first().findField<ProductFieldItem>(PropertyType.PRODUCT)
            val additionalField = items.first().findField<SimpleFieldItem>(PropertyType.ADDITIONAL)
            val costField = if (shouldAllowDoubleCost()) items.first().findField<SimpleFieldItem>(PropertyType.PRICE)
            else items.first().findField<SimpleFieldItem>(PropertyType.COST)
            val nameField = items.first().findField<SimpleFieldItem>(PropertyType.NAME)
            // A blank or missing name falls back to the default new-deal title.
            val dealName = nameField?.value?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.new_deal_title)
            // With no cost field, or a null value, the cost is sent as "0".
            val costText = costField?.value ?: "0"
            // Client and organization both read the same linkable, so at most one of the two lists
            // is non-null. The single product goes to products or services by its type, always
            // with amount 1.0.
            val request = DealRequest(
                deal = DealRequestBody(
                    name = dealName,
                    dealCost = costText,
                    stageId = (stageField?.rawValue as Stage?)?.id
                ),
                clients = when (val linkable = clientField?.linkable?.value) {
                    is DealLinkable.Client -> linkable.client?.let { listOf(DealClientRequestBody(id = it.id)) }
                    else -> null
                },
                organizations = when (val linkable = clientField?.linkable?.value) {
                    is DealLinkable.Organization -> linkable.organization?.let {
                        listOf(DealOrganizationRequestBody(id = it.id))
                    }
                    else -> null
                },
                products = productField?.product?.value?.takeIf {
                    it.type == ProductType.PRODUCT
                }?.let {
                    listOf(DealProductRequestBody(id = it.id, amount = 1.0))
                },
                services = productField?.product?.value?.takeIf {
                    it.type == ProductType.SERVICE
                }?.let {
                    listOf(DealProductRequestBody(id = it.id, amount = 1.0))
                },
                note = DealNoteRequestBody(
                    content = additionalField?.value
                ),
                properties = items.first().filterIsInstance<PropertyItem<*>>()
                    .filter { it.property.field == PropertyType.CUSTOM }.map {
                        // Only CUSTOM properties are sent here; built-in fields travel in the
                        // dedicated request bodies above.
                        PropertyRequest(id = it.property.id, value = it.value)
                    }
            )
            val result = dealRepository.createDeal(request)
            // Success is tracked in analytics and emits the new deal id. Failures go to
            // handleErrors, and any other result emits nothing.
            if (result is LoadResult.Success) {
                AnalyticsTracker.track(AnalyticsEvent.DEAL_CREATED)
                events.emit(LongValueAction(result.payload.id))
            } else if (result is LoadResult.Failure) {
                handleErrors(result)
            }
        }
    }

}
