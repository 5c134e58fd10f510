/*
 * Shows one product for editing, saves each field edit back to the repository and lets the screen
 * delete the product. The product's load stream is shared and replayed. On its first successful
 * payload, init builds one editable item per supported configured property, starts a watcher on
 * each and publishes the list through propertyItems. Each watcher turns user input into a
 * ProductRequest and calls save, which sends edits one at a time under the mutex. A failed edit is
 * passed to showErrors, which marks the matching fields or posts a toast on navigationChannel. The
 * screen reads navigationChannel for toasts, close actions and NoEvent.
 */
package app.product.viewmodel

import android.content.Context
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.products.ProductRequest
import co.quateto.core.model.request.toRequest
import co.quateto.products.R
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.attachment.AttachType
import com.belbero.model.product.Product
import com.belbero.model.product.ProductType
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import app.ui3.CloseAction
import events.NoEvent
import app.ui3.ToastMessage
import app.attachment.field.AttachmentsFieldItem
import app.attachment.field.DateFieldItem
import app.attachment.field.LinkFieldItem
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.TagsFieldItem
import app.attachment.field.UserInfoItem
import app.attachment.field.VisibilityProvider
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import app.items3.DecoratedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import app.repository2.CustomTagRepository
import app.repository2.ProductRepository
import retrofit2.HttpException
import app.config.AppSettings
import upload.UploadAttachTask
import app.ui.NumberFormatUtils
import app.ui.awaitFirst

/**
 * Every load, edit and delete call in this class sends productId to the repository, so one
 * instance serves one product.
 */
class ProductViewModel(
    private val productId: Long,
) : TaggedCoroutineHost(), KoinComponent
{
    // Koin resolves these lazily through inject, the first time each one is read.
    private val productApi by inject<ProductRepository>()
    private val tagRepository by inject<CustomTagRepository>()
    private val dataStore by inject<AppSettings>()
    private val context by inject<Context>()

    // Eagerly starts collecting as soon as the view model is built, and replay 1 gives late
    // collectors such as errorMessages and init the latest LoadResult.
    val product = productApi.flowById(productId).shareIn(scope, SharingStarted.Eagerly, 1)

    // Every field item built in init gets this same flow as its enabled state.
    val isLoading = MutableStateFlow(false)
    // Holds an empty list until init's coroutine finishes, then is replaced once with the built
    // items.
    private val propertyItems = MutableStateFlow(emptyList<DecoratedItem<*>>())

    // An unlimited buffer means send never suspends, so toasts and close actions queue up even
    // when no one is collecting.
    val navigationChannel = Channel<RequestResult>(Channel.UNLIMITED)

    // Returns the mutable flow itself, not a read-only view, so callers can also replace the list.
    fun getPropertyItems(): MutableStateFlow<List<DecoratedItem<*>>> {
        return propertyItems
    }

    // Turns each load state into a display string: the loading text, a product or service label,
    // the forbidden text, or an empty string. Every branch returns a non-null value, so mapNotNull
    // passes every emission on.
    val errorMessages = product.mapNotNull {
        when (it) {
            is LoadResult.Loading -> {
                context.getString(R.string.loading)
            }

            is LoadResult.Success -> {
                // Product types other than PRODUCT and SERVICE get an empty label.
                when (it.payload.type) {
                    ProductType.PRODUCT -> {
                        context.getString(R.string.productLabel)
                    }
                    ProductType.SERVICE -> {
                        context.getString(R.string.serviceLabel)
                    }
                    else -> ""
                }
            }

            is LoadResult.Failure -> {
                when  {
                    // A forbidden response can come from either HTTP client. A Retrofit
                    // HttpException with failure code 403 and a Ktor ResponseException with status
                    // Forbidden both give the same text. Any other failure gives an empty string.
                    it.error is HttpException && it.code == 403 -> {
                        context.getString(R.string.forbidden)
                    }
                    it.error is ResponseException && it.error.response.status == HttpStatusCode.Forbidden -> {
                        context.getString(R.string.forbidden)
                    }
                    else -> {
                        ""
                    }
                }
            }

            else -> ""
        }
    }

    // Suspends until the first Success and skips earlier Loading or Failure values. The items are
    // built once, and later product emissions do not rebuild them.
    init {
        scope.launch {
            // The payload is cast to Product, and this throws if it holds any other type.
            val productResponse = product.filterIsInstance<LoadResult.Success<*>>().awaitFirst().payload as Product
            val type = productResponse.type.select(EntityType.CUSTOMERPRODUCT, EntityType.CUSTOMERSERVICE)
            // Items follow the order that propertiesOf returns. A property whose kind has no
            // branch below maps to null and is left out, so it gets no item and no watcher.
            val fields = dataStore.contactRepository.propertiesOf(type).mapNotNull<Property, PropertyItem<*>> { property ->
                when (property.field) {
                    PropertyType.NAME -> {
                        return@mapNotNull SimpleFieldItem(
                            property = property,
                            initialText = productResponse.name,
                            enabled = isLoading,
                            icon = R.drawable.ic_name,
                        )
                    }
                    PropertyType.PRICE -> {
                        // A price of 0.0 starts as an empty field. Any other price is formatted,
                        // so 12.5 goes through formatDecimal, while 0.0 becomes "".
                        val price = productResponse.price.takeIf {
                            it != 0.0
                        }?.let(NumberFormatUtils::formatDecimal) ?: ""

                        return@mapNotNull SimpleFieldItem(
                            property = property,
                            initialText = price,
                            enabled = isLoading,
                            icon = R.drawable.ic_price,
                        )
                    }
                    PropertyType.UNITS -> {
                        return@mapNotNull SimpleFieldItem(
                            property = property,
                            initialText = productResponse.units,
                            enabled = isLoading,
                            icon = R.drawable.ic_units,
                        )
                    }
                    PropertyType.CUSTOM -> {
                        when (property.dataType) {
                            DataType.STRING -> {
                                // The stored value is looked up by property id, and the field
                                // starts empty (null) when the product has no value for it.
                                val value = productResponse.properties.find {
                                    it.id == property.id
                                }?.valueToString()
                                return@mapNotNull SimpleFieldItem(
                                    property = property,
                                    initialText = value,
                                    enabled = isLoading
                                )
                            }
                            DataType.NUMBER -> {
                                val value = productResponse.properties.find {
                                    it.id == property.id
                                }?.valueToString()
                                return@mapNotNull SimpleFieldItem(
                                    property = property,
                                    initialText = value,
                                    enabled = isLoading,
                                    icon = R.drawable.ic_number
                                )
                            }
                            DataType.DATE -> {
                                // The value must match both the Date type and the id. A value with
                                // this id but another type leaves the date null.
                                val date = productResponse.properties.find {
                                    it is PropertyValue.Date && it.id == property.id
                                } as? PropertyValue.Date

                                return@mapNotNull DateFieldItem(
                                    property = property,
                                    date = date?.value,
                                    enabled = isLoading,
                                )
                            }
                            DataType.ATTACHMENT -> {
                                val attachments = productResponse.properties.find {
                                    it is PropertyValue.Attachment && it.id == property.id
                                } as? PropertyValue.Attachment

                                // Each stored attachment becomes an UploadAttachTask as the item's
                                // starting contents. With no stored value the list is empty.
                                return@mapNotNull AttachmentsFieldItem(
                                    property = property,
                                    initialAttachments = attachments?.value?.map {
                                        UploadAttachTask(it)
                                    } ?: emptyList(),
                                    enabled = isLoading
                                )
                            }
                            DataType.LINK -> {
                                val link = productResponse.properties.find {
                                    it.id == property.id
                                }?.valueToString()

                                return@mapNotNull LinkFieldItem(
                                    property = property,
                                    value = link,
                                    enabled = isLoading
                                )
                            }
                            DataType.MULTI_SELECT -> {
                                // Handed to the tags item so it can resolve tag ids on demand,
                                // looked up under this custom property. A null data result becomes
                                // an empty list.
                                val tagFetcher: suspend (List<Long>) -> List<Tag> = { selectedTagIds ->
                                    tagRepository.tagsByIds(
                                        TagPropertyId.Custom(property.id),
                                        selectedTagIds
                                    ).data ?: emptyList()
                                }
                                val tags = productResponse.properties.find {
                                    it is PropertyValue.MultiSelect && it.id == property.id
                                } as? PropertyValue.MultiSelect

                                return@mapNotNull TagsFieldItem(
                                    property = property,
                                    enabled = isLoading,
                                    getTags = tagFetcher,
                                    initialIds = tags?.value ?: emptyList(),
                                    parentJob = job,
                                )
                            }
                            else -> {
                                // Custom properties with other data types get no item.
                                return@mapNotNull null
                            }
                        }
                    }
                    else -> {
                        return@mapNotNull null
                    }
                }
            }
            // Offsets and watchers are set on every field before the list is published, so edits
            // are tracked as soon as the items appear.
            fields.forEach {
                // default_spacing_x3: 3 x 8 dp on each side.
                (it as DecoratedItem<*>).setTopOffset(20).setLeftOffset(24).setRightOffset(24)
                it.watchForField()
            }
            // Only the last field gets the bottom spacing and elevation. The user info
            // item is appended afterwards and is not decorated.
            (fields.lastOrNull() as DecoratedItem<*>?)?.setBottomOffset(16)?.bottomShadow()
            // The user info item is added only when the product has a user, and it always comes
            // after the fields.
            val items = fields.filterIsInstance<DecoratedItem<*>>().toMutableList().apply {
                productResponse.user?.run {
                    UserInfoItem.createFromProduct(
                        context = context,
                        product = productResponse,
                        user = this
                    )
                }?.let {
                    add(it)
                }
            }
            (items.lastOrNull { it is VisibilityProvider } as? VisibilityProvider)?.visible?.value = true
            propertyItems.value = items
        }
    }

    // Failure shows a toast and Success closes the screen; any other result sends nothing.
    fun deleteProduct(): Job {
        // Returns the Job so the caller can wait for the result or cancel it.
        return scope.launch {
            productApi.deleteById(productId)
                .let {
                    when (it) {
                        is LoadResult.Failure -> {
                            navigationChannel.send(
                                ToastMessage(
                                    R.string.deleteFailed
                                )
                            )
                        }
                        is LoadResult.Success -> {
                            navigationChannel.send(
                                CloseAction
                            )
                        }
                        else -> {}
                    }
                }
        }
    }

    // Marks the fields named in the server's validation errors; any other error is shown as a toast.
    private suspend fun showErrors(failure: LoadResult.Failure<Product>, items: List<PropertyItem<*>>) {
        // Only one event is sent per failure. Each unmatched error overwrites the one before, so
        // with unmatched errors A then B only B is shown as a toast.
        var event: RequestResult = NoEvent
        for (error in failure.apiErrors) {
            when (error.field) {
                "customer_item.name" -> {
                    items.find { it.property.field == PropertyType.NAME }?.setValue(error.message)
                }
                "customer_item.price" -> {
                    items.find { it.property.field == PropertyType.PRICE }?.setValue(error.message)
                }
                "customer_item.units" -> {
                    items.find { it.property.field == PropertyType.UNITS }?.setValue(error.message)
                }
                "property.value" -> {
                    // For custom properties, details is parsed as a JSON object and its "id"
                    // member is read as a boxed Long through the Gson instance from Koin. For
                    // example, details {"id": 42} marks the item whose property id is 42. If
                    // details is missing or has no id, the id is null and the error is skipped. If
                    // details is not a JSON object, Gson throws.
                    val id: Long? = error.details?.let {
                        GlobalContext.get().get<Gson>().fromJson(
                            JsonParser.parseString(it).asJsonObject.get("id"),
                            Long::class.javaObjectType
                        )
                    }
                    if (id != null) {
                        items.find { it.property.id == id }?.setValue(error.message)
                    }
                }
                else -> {
                    // The toast uses the server's message text.
                    event = ToastMessage(text = error.message)
                }
            }
        }
        // navigationChannel is unlimited, so this send never waits for a collector, even while
        // save holds the mutex. NoEvent is still sent when every error matched a field.
        navigationChannel.send(event)
    }

    // Runs on IO and is NonCancellable, so an edit that has started finishes even if its collector
    // or the scope is cancelled. The mutex lets only one editById run at a time, so edits reach
    // the server in the order they get the lock. A successful result is discarded. Errors are
    // matched against the items published at the moment of failure.
    private suspend fun save(request: ProductRequest) {
        withContext(Dispatchers.IO + NonCancellable) {
            mutex.withLock {
                val result = productApi.editById(productId, request)
                if (result is LoadResult.Failure) {
                    showErrors(result, propertyItems.value.filterIsInstance<PropertyItem<*>>())
                }
            }
        }
    }

    // Picks what to watch by item type. Attachment items save on each successful upload, simple
    // items map their text to the matching request field, and other custom items send their raw
    // value as a property value.
    private fun PropertyItem<*>.watchForField() {
        when (this) {
            is AttachmentsFieldItem -> {
                successfulUploadsFlow { attachments ->
                    val propertyAttachment = attachments.distinctBy {
                        it.key
                    }.map {
                        it.toRequest(AttachType.FILE)
                    }
                    val product = ProductRequest.create(
                        properties = listOf(
                            PropertyRequest(
                                property.id,
                                propertyAttachment,
                            )
                        )
                    )

                    save(product)
                }.launchTagged(this)
            }
            is SimpleFieldItem -> {
                inputFlow.collectTagged(this, false) { value ->
                    val request = when (property.field) {
                        PropertyType.NAME -> {
                            ProductRequest.create(name = value)
                        }
                        PropertyType.PRICE -> {
                            // Text that is not a number gives a null price. "12.5" is sent as
                            // 12.5, while "abc" is sent as null.
                            ProductRequest.create(price = value.toDoubleOrNull())
                        }
                        PropertyType.UNITS -> {
                            ProductRequest.create(units = value)
                        }
                        else -> {
                            ProductRequest.create(
                                properties = listOf(
                                    PropertyRequest(
                                        property.id,
                                        value
                                    )
                                )
                            )
                        }
                    }

                    save(request)
                }
            }
            else -> {
                // Date, link and tags items are watched only when their property is custom. Other
                // items of these types get no watcher.
                if (property.field == PropertyType.CUSTOM) {
                    inputFlow.collectTagged(this, false) { value ->
                        val request = ProductRequest.create(
                            properties = listOf(
                                PropertyRequest(
                                    property.id,
                                    value
                                )
                            )
                        )

                        save(request)
                    }
                }
            }
        }
    }
}
