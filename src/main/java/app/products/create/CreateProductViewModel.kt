/*
 * Builds the form for creating a product or a service and submits it. loadProperties turns the
 * property definitions for the matching entity type into form items and publishes them in
 * properties, keeping items that already exist so entered values survive a reload. The constructor
 * loads once, then reloads whenever a PropertiesUpdatedEvent arrives for the same entity type.
 * createProduct reads the values back out of properties and sends a create request. It reports the
 * outcome through eventChannel: the new id on success, or error messages written into fields plus
 * one toast or dismiss on failure.
 */
package app.products.create

import android.content.Context
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.attachment.field.AttachmentsFieldItem
import app.attachment.field.DateFieldItem
import app.attachment.field.LinkFieldItem
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.TagsFieldItem
import app.attachment.field.VisibilityProvider
import app.config.AppSettings
import app.feed.item.ButtonItem
import app.feed.item.EntityFieldsItem
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.product.results.saveProducts
import app.products.ButtonLabels
import app.products.FieldModifiers
import app.repository2.CustomTagRepository
import app.repository2.ProductRepository
import app.route.SocketClient
import app.selection.UserSelectionRequest
import app.ui3.DismissAction
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import co.quateto.core.model.PropertiesUpdatedEvent
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.products.ProductRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.product.Product
import com.belbero.model.product.ProductType
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.PropertyType
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext

/**
 * productType chooses the entity type whose properties are loaded and the analytics event sent on
 * success; trackingEnabled decides whether the created product is also passed to
 * UserSelectionRequest.saveProducts.
 */
class CreateProductViewModel(
    private val productType: ProductType,
    private val trackingEnabled: Boolean
) : TaggedCoroutineHost() {

    private val productRepository by inject<ProductRepository>()
    private val tagRepository by inject<CustomTagRepository>()
    private val appSettings by inject<AppSettings>()
    private val context by inject<Context>()
    private val eventBus by inject<SocketClient>()

    /**
     * Holds the current form items in display order; it feeds the UI and also stores the entered
     * values that createProduct reads, and each load replaces it as a whole.
     */
    val properties = MutableStateFlow<List<DecoratedItem<*>>>(listOf())

    /**
     * An unlimited channel: send never suspends, so a result is never dropped and the sending
     * coroutine does not wait for the UI.
     */
    val eventChannel = Channel<RequestResult>(Channel.UNLIMITED)

    init {
        loadProperties()
        // Because of the grouping, PRODUCT reacts only to CUSTOMERPRODUCT events and SERVICE only
        // to CUSTOMERSERVICE events; any other event is ignored.
        eventBus.listenOn(scope) { event ->
            if (event is PropertiesUpdatedEvent &&
                (productType == ProductType.PRODUCT && event.trackable.entityType == EntityType.CUSTOMERPRODUCT
                        || productType == ProductType.SERVICE && event.trackable.entityType == EntityType.CUSTOMERSERVICE)
            ) {
                loadProperties()
            }
        }
    }

    /**
     * Each defined property becomes one item: NAME, PRICE and UNITS items are reused by field,
     * custom ones by property id, and a new item is built only when none matches; properties with
     * other fields or data types get no item.
     */
    private fun loadProperties(): Job = scope.launch(Dispatchers.Default) {
        // Every newly built item shares this flow, which only ever emits true, so new fields start
        // enabled.
        val visible = flowOf(true)
        // et is used both to look up the property definitions and to build the entity-fields item
        // below.
        val et = productType.select(
            EntityType.CUSTOMERPRODUCT,
            EntityType.CUSTOMERSERVICE
        )
        // The definitions come from the contact repository in app settings; their order sets the
        // order of the form fields.
        val contactProperties = appSettings.contactRepository.propertiesOf(et)
        val currentProps = properties.value
        val items = mutableListOf<DecoratedItem<*>>()
        contactProperties.forEach {
            when (it.field) {
                PropertyType.NAME -> {
                    items += currentProps.filterIsInstance<SimpleFieldItem>()
                        .firstOrNull { i -> i.property.field == PropertyType.NAME } ?: SimpleFieldItem(
                        it,
                        null,
                        icon = FieldModifiers.NAME,
                        enabled = visible
                    )
                }
                PropertyType.PRICE -> {
                    items += currentProps.filterIsInstance<SimpleFieldItem>()
                        .firstOrNull { i -> i.property.field == PropertyType.PRICE } ?: SimpleFieldItem(
                        it,
                        "",
                        icon = FieldModifiers.PRICE,
                        enabled = visible
                    )
                }
                PropertyType.UNITS -> {
                    items += currentProps.filterIsInstance<SimpleFieldItem>()
                        .firstOrNull { i -> i.property.field == PropertyType.UNITS } ?: SimpleFieldItem(
                        it,
                        null,
                        icon = FieldModifiers.UNITS,
                        enabled = visible
                    )
                }
                // Custom properties all share the CUSTOM field, so they are matched by id instead;
                // a STRING field gets no icon.
                PropertyType.CUSTOM -> {
                    when (it.dataType) {
                        DataType.STRING -> {
                            items += currentProps.filterIsInstance<SimpleFieldItem>()
                                .firstOrNull { i -> i.property.id == it.id }
                                ?: SimpleFieldItem(it, null, enabled = visible)
                        }
                        DataType.NUMBER -> {
                            items += currentProps.filterIsInstance<SimpleFieldItem>()
                                .firstOrNull { i -> i.property.id == it.id } ?: SimpleFieldItem(
                                it,
                                null,
                                icon = FieldModifiers.NUMBER,
                                enabled = visible
                            )
                        }
                        DataType.DATE -> {
                            items += currentProps.filterIsInstance<DateFieldItem>()
                                .firstOrNull { i -> i.property.id == it.id }
                                ?: DateFieldItem(it, null, visible)
                        }
                        DataType.LINK ->
                            items += currentProps.filterIsInstance<LinkFieldItem>()
                                .firstOrNull { i -> i.property.id == it.id }
                                ?: LinkFieldItem(it, null, visible)
                        DataType.ATTACHMENT -> {
                            items += currentProps.filterIsInstance<AttachmentsFieldItem>()
                                .firstOrNull { i -> i.property.id == it.id }
                                ?: AttachmentsFieldItem(it, listOf(), enabled = visible)
                        }
                        // The tag item loads tags by id under the property's custom tag id, and
                        // falls back to an empty list when the result has no data.
                        DataType.MULTI_SELECT -> {
                            items += currentProps.filterIsInstance<TagsFieldItem>()
                                .firstOrNull { i -> i.property.id == it.id }
                                ?: TagsFieldItem(
                                    it,
                                    visible,
                                    { ids ->
                                        tagRepository.tagsByIds(TagPropertyId.Custom(it.id), ids)
                                            .data
                                            ?: listOf()
                                    },
                                    listOf(),
                                    job
                                )
                        }
                        else -> Unit
                    }
                }
                else -> Unit
            }
        }
        // Fields get a top offset of 20, while the create button below gets 24.
        items.forEach {
            it.setTopOffset(20)
        }
        // Only the last field that can toggle its visibility is shown expanded
        (items.findLast { it is VisibilityProvider } as? VisibilityProvider)?.visible?.value = true
        // The button is added after all fields, so only the entity-fields item can follow it.
        items.add(ButtonItem(ButtonLabels.CREATE).setTopOffset(24))
        // The entity-fields item is added only when the profile is not a plain user.
        if (!appSettings.profile.isUser) {
            items.add(EntityFieldsItem.create(context, et))
        }
        // The list is built in full before it is assigned, so collectors see one complete update
        // per load.
        properties.value = items
    }

    /**
     * NonCancellable becomes the coroutine's parent job, so cancelling scope does not stop the
     * request or the result event once started.
     */
    fun createProduct(): Job = scope.launch(Dispatchers.Default + NonCancellable) {
        // Values are read only from PropertyItem entries; the button and any other items are
        // skipped.
        val props = properties.value.filterIsInstance<PropertyItem<*>>()
        val name = props
            .firstOrNull { it.property.field == PropertyType.NAME }
            ?.value as String?
        val price = props
            .firstOrNull { it.property.field == PropertyType.PRICE }
            ?.value?.let { it as String }?.toDoubleOrNull()
        val units = props
            .firstOrNull { it.property.field == PropertyType.UNITS }
            ?.value as String?
        val customProperties = props
            .filter { it.property.field == PropertyType.CUSTOM }
            .map { PropertyRequest(it.property.id, it.rawValue) }
        val request = ProductRequest.create(name, price, units, productType, customProperties)

        val result = productRepository.create(request)
        // Any other LoadResult case sends nothing on eventChannel.
        when (result) {
            is LoadResult.Success -> {
                AnalyticsTracker.track(
                    event = productType.select(
                        AnalyticsEvent.PRODUCT_CREATED,
                        AnalyticsEvent.SERVICE_CREATED
                    )
                )
                if (trackingEnabled) {
                    UserSelectionRequest.saveProducts(listOf(result.payload))
                }
                // The new product's id is handed to the UI as a LongValueAction.
                eventChannel.send(LongValueAction(result.payload.id))
            }
            is LoadResult.Failure -> {
                // Error messages are written first; then the create button's enabled flow is set
                // to true so the user can submit again.
                handleCreateErrors(result, props)
                properties.value
                    .filterIsInstance<ButtonItem>()
                    .firstOrNull()
                    ?.enabled?.value = true
            }
            else -> Unit
        }
    }

    /**
     * Maps each API error to the form by its field key: name, price and units errors go to the
     * matching item, property.value errors go to the custom item whose id the error names, and
     * anything else becomes a toast.
     */
    private suspend fun handleCreateErrors(
        result: LoadResult.Failure<Product>,
        props: List<PropertyItem<*>>
    ) {
        // Only one event is sent: the message of the last unhandled error, or a dismiss
        var action: RequestResult = DismissAction
        result.apiErrors.forEach {
            when (it.field) {
                "customer_item.name" -> {
                    props
                        .firstOrNull { item -> item.property.field == PropertyType.NAME }
                        ?.setValue(it.message)
                }
                "customer_item.price" -> {
                    props
                        .firstOrNull { item -> item.property.field == PropertyType.PRICE }
                        ?.setValue(it.message)
                }
                "customer_item.units" -> {
                    props
                        .firstOrNull { item -> item.property.field == PropertyType.UNITS }
                        ?.setValue(it.message)
                }
                "property.value" -> {
                    // The error's value is JSON text whose "id" member holds the property id,
                    // parsed to a Long with Gson; for example {"id": 42} gives 42, while a null
                    // value or a missing id gives null.
                    val id =
                        it.value?.let { value -> JsonParser.parseString(value).asJsonObject.get("id") }
                            ?.let { element ->
                                GlobalContext.get().get<Gson>().fromJson(
                                    element,
                                    Long::class.javaObjectType
                                )
                            }
                    // With no id, or no item of that id, the message is dropped and no toast is
                    // shown for it.
                    if (id != null) {
                        props
                            .firstOrNull { item -> item.property.id == id }
                            ?.setValue(it.message)
                    }
                }
                else -> {
                    // Each unhandled error overwrites the previous one; with errors for name, foo
                    // and bar, the name field shows its message and only bar's message becomes a
                    // toast.
                    action = ToastMessage(text = it.message)
                }
            }
        }
        // Sent once, after all errors are handled, even when every error was written into a field.
        eventChannel.send(action)
    }
}
